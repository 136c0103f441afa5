package net.pelbetro.ntobeplayer.utils;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import net.pelbetro.ntobeplayer.video.VideoReader;

/**
 * Loads the sidecar subtitle file on a background thread, keeps the cues per language, and ticks
 * the handler while subtitles are in use.
 */
public class SmiParser {

	class CharsetDetector {

		/**
		 * Tries the charsets in the given order and returns the first one that decodes cleanly.
		 * ISO-8859-1 accepts every byte, so nothing listed after it is reached; strict ones such
		 * as UTF-8 go first. Returns null for a missing file or when no charset fits.
		 */
		public Charset detectCharset(File f, String[] charsets) {
			if (f.exists()) {
				Charset charset = null;
				for (String charsetName : charsets) {
					charset = detectCharset(f, Charset.forName(charsetName));
					SystemClock.sleep(100);

					if (charset != null) {
						return charset;
					}
				}
				return charset;
			}
			return null;
		}

		/**
		 * True when the bytes hold no malformed or unmappable sequence. A sequence cut off at the
		 * end, where reading stopped, is not counted against the charset.
		 */
		private boolean identify(byte[] bytes, CharsetDecoder decoder) {
			return !decoder.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.length), false).isError();
		}

		private Charset detectCharset(File f, Charset charset) {

			Charset charsetfound = null;

			try {
				Log.d("test", "detectCharset : charset = " + charset);
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));

				CharsetDecoder decoder = charset.newDecoder();
				decoder.reset();

				byte[] buffer = new byte[1024 * 4];
				boolean identified = false;
				int count = 0;
				int read;
				// Up to 4 KB are read and judged together, so a plain ASCII header alone does not
				// decide the charset.
				while ((count < buffer.length) && ((read = input.read(buffer, count, buffer.length - count)) != -1)) {
					count += read;
				}
				identified = (count > 0) && identify(Arrays.copyOf(buffer, count), decoder);
				input.close();
				Log.d("test", "detectCharset : identified = " + identified);
				if (identified) {
					charsetfound = charset;
				} else {
					charsetfound = null;
				}

			} catch (Exception e) {
				return null;
			}
			return charsetfound;
		}
	}

	/**
	 * Index 0 "AUTO" is not a charset name. mEncoding 0 or out of range means detect, and every
	 * other index goes to Charset.forName.
	 */
	public static final String[] CHARSET_LIST = { 
		"AUTO", 
		"EUC-KR", 
		"ISO-2022-KR", 
		"ISO-8859-1", 
		"ISO-8859-7", 
		"ISO-8859-9", 
		"windows-1253", 
		"UTF-8", 
	};
	
	private boolean useSmi = false;
	private ArrayList<ArrayList<SmiData>> groupSmi;
	private String mFileName;
	private boolean mIsQuit = false;
	private Handler mHandler;
	private Thread mUpdateThread;

	private Thread mLoadThread;
	private String mDefaultLocale;
	private int mEncoding = 0;
	private int mLangIndex = 0;

	public ArrayList<SmiData> langSmi;

	public void ChangeLanguage(int langindex) {
		if ((groupSmi != null) && (langindex < groupSmi.size())) {
			mLangIndex = langindex;
		} else {
			mLangIndex = 0;
		}
		Log.d("test", "ChangeLangue : " + mLangIndex);
	}

	public boolean isExist() {
		return useSmi;
	}

	/**
	 * useSmi and groupSmi stay unset until the load thread finishes. The update thread starts only
	 * after a successful load that was not quit.
	 */
	public SmiParser(String file, Handler handler, String deflocale, int inEncoding, final int langIndex) {
		mFileName = file;
		mHandler = handler;
		mDefaultLocale = deflocale;

		mEncoding = inEncoding;
		mLangIndex = langIndex;

		mLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {

				if (!mIsQuit) {
					String name = getSubFileName(mFileName);
					Log.d("SmiParser", "SmiParser " + name + " " + mFileName);

					if (name != null) {
						if (name.endsWith("smi")) {
							loadSmi(name);
						} else if (name.endsWith("srt")) {
							loadSrt(name);
						}
					}
				}
				startUpdateLoop();
			}

		});
		mLoadThread.start();
	}

	private final String[] charsetsToBeTested = { "UTF-8", "EUC-KR", "ISO-2022-KR", "ISO-8859-9",
			"windows-1253", "ISO-8859-7", "ISO-8859-1" };

	/**
	 * Used only when no charset was given or detected.
	 */
	private Charset getLocaleCharset() {
		Charset tempCharset = null;
		if (mDefaultLocale.compareTo("KR") == 0) {
			tempCharset = Charset.forName("EUC-KR");
		} else if (mDefaultLocale.compareTo("TR") == 0) {
			tempCharset = Charset.forName("ISO-8859-9");
		} else if (mDefaultLocale.compareTo("DE") == 0) {
			tempCharset = Charset.forName("ISO-8859-1");
		} else {
			tempCharset = Charset.forName("UTF-8");
		}

		return tempCharset;
	}

	/**
	 * SRT has no languages, so every cue goes into group 0.
	 */
	private void loadSrt(String name) {
		File smiFile = new File(name);
		final long DEFAULT_SYNCINDEX = -1;
		long startTime = DEFAULT_SYNCINDEX;
		BufferedReader in = null;
		CharsetDetector cd = new CharsetDetector();
		Charset charset = null;

		if ((mEncoding > 0) && (mEncoding < CHARSET_LIST.length)) {
			charset = Charset.forName(CHARSET_LIST[mEncoding]);
		} else {
			charset = cd.detectCharset(smiFile, charsetsToBeTested);
		}

		if (smiFile.isFile() && smiFile.canRead()) {
			useSmi = true;
			groupSmi = new ArrayList<ArrayList<SmiData>>();
			groupSmi.add(new ArrayList<SmiData>());

			mLangIndex = 0;
			try {
				if (charset != null) {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(smiFile), charset));
					nLog.e("SmiParser subtitle charset = " + charset.displayName());
				} else {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(smiFile), getLocaleCharset()));
				}

				long endTime = DEFAULT_SYNCINDEX;
				String text = "";
				String line;
				// Match specifics like <b>, </b>, <123>, </123>, <12b>, </12b>
				String rmItal = "<\\p{ASCII}{0,4}>";
				String rmPtag = "<\\p{ASCII}*?>";

				while ((line = in.readLine()) != null) {
					// A blank line ends a cue. The cue's text goes in at its start time, and a
					// "&nbsp;" entry at its end time blanks the display between cues.
					if (line.equals("")) {
						if (startTime >= 0) {
							// strip remaining tags from the cue text
							groupSmi.get(0).add(new SmiData(startTime, text.replaceAll(rmItal, "").replaceAll(rmPtag, ""), null));
							text = "";
						}
						if (endTime > 0) {
							groupSmi.get(0).add(new SmiData(endTime, "&nbsp;", null));
						}
						continue;
					}

					// Lines that are only digits are cue counters and are skipped.
					if (!line.matches("\\A[0-9]*$")) {
						if (line.contains("-->")) {
							String[] srttime = line.split("-->");
							startTime = getTimeFromSrtFormat(srttime[0]);
							endTime = getTimeFromSrtFormat(srttime[1]);

						} else {
							text += line + "\n";
						}
						// An interrupt during this sleep lands in the catch below and sets useSmi
						// to false.
						Thread.sleep(1);
					}
				}
				// A last cue with no blank line after it is stored as a blank line would store it.
				if (startTime >= 0 && !text.equals("")) {
					groupSmi.get(0).add(new SmiData(startTime, text.replaceAll(rmItal, "").replaceAll(rmPtag, ""), null));
					if (endTime > 0) {
						groupSmi.get(0).add(new SmiData(endTime, "&nbsp;", null));
					}
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				useSmi = false;
				if (in != null) try { in.close(); } catch (IOException e1) { }
			}
		} else {
			useSmi = false;
		}
	}

	// "hh:mm:ss,mmm" -> milliseconds; the seconds field loses its comma, so "ss,mmm" parses as ms directly
	private long getTimeFromSrtFormat(String string) {
		String[] time = string.split(":");
		// Example: "00:01:02,345" gives 0 + 60000 + 2345 = 62345. Fewer than three fields gives
		// -1, and the loader skips cues with a start of -1.
		if (time.length > 2) {
			return Integer.parseInt(time[0].replaceAll("[^0-9.]", "")) * 3600 * 1000 + 
					Integer.parseInt(time[1].replaceAll("[^0-9.]", "")) * 60 * 1000 + 
					Integer.parseInt(time[2].replaceAll("[^0-9.]", ""));
		} else {
			return -1;
		}
	}

	/**
	 * langSmi[i] and groupSmi[i] are added together, so a class's index in langSmi is its group
	 * index.
	 */
	private void loadSmi(String name) {

		Log.d("test","loadSmi start");
		
		File smiFile = new File(name);
		final long DEFAULT_SYNCINDEX = -1;
		long startTime = DEFAULT_SYNCINDEX;
		String langname = null;
		String prevlang = null;
		int langindex = 0;
		boolean smistart = false;

		BufferedReader in = null;
		CharsetDetector cd = new CharsetDetector();
		Charset charset = null;

		if ((mEncoding > 0) && (mEncoding < CHARSET_LIST.length)) {
			charset = Charset.forName(CHARSET_LIST[mEncoding]);
		} else {
			charset = cd.detectCharset(smiFile, charsetsToBeTested);
		}

		if (smiFile.isFile() && smiFile.canRead()) {
			useSmi = true;
			groupSmi = new ArrayList<ArrayList<SmiData>>();

			try {
				if (charset != null) {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(smiFile), charset));
				} else {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(smiFile), getLocaleCharset()));
				}

				long endTime = DEFAULT_SYNCINDEX;
				String text = null;
				String classPart;
				// Filter specifics like <b>, </b>, <123>, </123>, <12b>, </12b>
				String rmItal = "<\\p{ASCII}{0,4}>";

				String line;
				langSmi = new ArrayList<SmiData>();
				int start = 0;
				int end = 0;
				
				// header: collect the language classes declared in the style block
				while ((line = in.readLine()) != null) {
					String templine = line.toLowerCase();
					if (templine.contains("</head>")||templine.contains("<body>")) break;
					else if (templine.contains("name") && templine.contains("lang")){
						// Expects a style line like ".krcc { name: Korean; lang: ko; }", which
						// gives key "krcc" and display name "Korean". The key is lowercased, and
						// the name keeps the file's case.
						start = templine.indexOf(".")+1;
						end = templine.indexOf("{");
						String lang = templine.substring(start, end).trim();
						start = templine.indexOf("name:")+5;
						end = templine.indexOf(";");
						String dispname = line.substring(start,end).trim();
						Log.d("test","lang = "+lang+ ", name = "+ dispname);
						langSmi.add(new SmiData(0, dispname,lang));
						groupSmi.add(new ArrayList<SmiData>());
					}
					Thread.sleep(1);
				}
				// With no declared classes there is a single group 0 for all cues.
				if(groupSmi.size() == 0){
					groupSmi.add(new ArrayList<SmiData>());
				}

				while ((line = in.readLine()) != null) {

					line = line.replace("<br>", "\n");
					line = line.replace("<BR>", "\n");

					if (line.contains("<SYNC")) {
						smistart = true;

						// Each new SYNC closes the previous cue.
						storeSmiCue(langindex, startTime, endTime, text, langname);

						start = line.indexOf("=") + 1;
						end = line.indexOf(">");

						if (start < end) {
							// "<SYNC Start=1000 End=2000><P Class=KRCC>Hi" gives "1000end=2000",
							// so start is 1000, end is 2000 and the text is "Hi".
							String[] split = line.substring(start, end).toLowerCase().replace(" ", "").split("end=");
							startTime = Integer.parseInt(split[0]);
							if (split.length > 1)
								endTime = Integer.parseInt(split[1]);
							else
								endTime = -1;
							text = line.substring(line.indexOf(">") + 1, line.length());
							text = text.substring(text.indexOf(">") + 1, text.length());
							text = text.replaceAll(rmItal, "");
						}

						start = line.toLowerCase().indexOf("class=") + 6;
						classPart = line.substring(start);
						end = classPart.indexOf(">");
						if(end > 0){
							langname = classPart.substring(0, end);

							// A class not declared in the header maps to group 0. Class names are
							// compared lowercased and trimmed.
							if((prevlang==null)||(!langname.equals(prevlang))){
								langindex = 0;
								for (int i=0;i<langSmi.size();i++){
									Log.d("test","langSmi.get(i).getlang() = "+langSmi.get(i).getlang() + ", lang = " + langname );
									if (langSmi.get(i).getlang().equals(langname.toLowerCase().trim())){
										langindex = i;
										Log.d("test","matching langindex = "+langindex);
										break;
									}
								}
								prevlang = langname;
								Log.d("test","change lang = "+langname + ", langindex = " + langindex);
							}
						}

					} else {
						// Continuation lines join the current cue only after the first SYNC.
						if (smistart) {
							text = text + line;
						}
					}
					Thread.sleep(1);
				}
				// No SYNC follows the last one to close it, so it is stored here.
				storeSmiCue(langindex, startTime, endTime, text, langname);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				useSmi = false;
				if (in != null) try { in.close(); } catch (IOException e1) { }
			}
		} else {
			useSmi = false;
		}
		
		Log.d("test","loadSmi end");
	}

	/**
	 * Stores a closed SMI cue: its text, with remaining tags stripped, at its start and, if End=
	 * was given, a blank entry at its end.
	 */
	private void storeSmiCue(int langindex, long startTime, long endTime, String text, String langname) {
		if (startTime != -1) {
			groupSmi.get(langindex).add(new SmiData(startTime, text.replaceAll("<\\p{ASCII}*?>", ""), langname));
		}
		if (endTime != -1) {
			groupSmi.get(langindex).add(new SmiData(endTime, "&nbsp;", langname));
		}
	}

	/**
	 * Prefers .smi over .srt with the same base name. filename must contain a dot.
	 */
	private String getSubFileName(String filename) {
		String subFileName = null;

		if (filename != null) {
			String f = filename.substring(0, filename.lastIndexOf("."));

			File smiFile = new File(f + ".smi");
			if (smiFile.exists()) {
				subFileName = smiFile.getAbsolutePath();
			} else {
				File srtFile = new File(f + ".srt");
				if (srtFile.exists()) {
					subFileName = srtFile.getAbsolutePath();
				}
			}
		}
		return subFileName;
	}

	/**
	 * Binary search for the entry with time <= playTime < next entry's time. It relies on the
	 * entries being in time order. The last entry is never returned, because a match needs a
	 * following entry.
	 */
	public int getSyncIndex(long playTime) {

		int l = 0;
		if ((groupSmi != null) && (mLangIndex < groupSmi.size())) {
			int h = groupSmi.get(mLangIndex).size();
			int size = h;
			int i;
			while (l <= h) {
				i = (l + h) / 2;
				if (i + 1 < size && (groupSmi.get(mLangIndex).get(i).gettime() <= playTime) && (playTime < groupSmi.get(mLangIndex).get(i + 1).gettime())) {
					return i;
				} else if ((i + 1 < size) && (playTime >= groupSmi.get(mLangIndex).get(i + 1).gettime())) {
					l = i + 1;
				} else {
					h = i - 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns "" when no cue covers the position.
	 */
	public String getText(int currentPosition) {
		int index = getSyncIndex(currentPosition);
		if (index < 0) {
			return "";
		}
		return groupSmi.get(mLangIndex).get(index).text;
	}

	/**
	 * Only sets the flag. The update loop sees it after its current 300 ms sleep.
	 */
	public void quit() {
		mIsQuit = true;
		Log.d("test", "quit()");
	}

	public void start() {
		Log.d("test", "start() useSmi = " + useSmi);
		mIsQuit = false;
		startUpdateLoop();
	}

	/**
	 * Serves both the load thread, once loading ends, and start(). A loop still in its sleep after
	 * quit() simply goes on, so no second one is started.
	 */
	private synchronized void startUpdateLoop() {
		if (useSmi && !mIsQuit && (mUpdateThread == null || !mUpdateThread.isAlive())) {
			mUpdateThread = new Thread(mUpdateProcess);
			mUpdateThread.start();
		}
	}

	/**
	 * Sends WHAT_UPDATE_SUBTITLE about every 300 ms until quit.
	 */
	private final Runnable mUpdateProcess = new Runnable() {
		@Override
		public void run() {
			try {
				while (!mIsQuit) {
					Thread.sleep(300);
					mHandler.sendEmptyMessage(VideoReader.WHAT_UPDATE_SUBTITLE);
				}
			} catch (Throwable t) {
			}
		}
	};
}
