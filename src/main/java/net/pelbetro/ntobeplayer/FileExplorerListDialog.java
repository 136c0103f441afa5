/*
 * Shows a single-choice list dialog built from the launching intent's extras and reports the
 * tapped row back to the caller. onCreate copies the first count strings of items into the
 * adapter's list and sets the default result to canceled. It then wires two listeners: a tap
 * returns the position as selectedIndex with RESULT_OK and finishes, while a focus change moves
 * mCurItemIndex and redraws. ListAdapter reads mCurItemIndex to decide which row's radio button is
 * checked.
 */
package net.pelbetro.ntobeplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelbetro.ntobeplayer.utils.nLog;

public class FileExplorerListDialog extends Activity 
{	
	public static final int ITEM_TYPE_STRING = 1;
	public static final int ITEM_TYPE_BUTTON = 2;	

	private int m_nItemCount;
	private ListView m_ListView;
	private ArrayList<Object> m_ItemList;
	private ArrayList<String> m_Items;
	private ListAdapter mAdapter;
	private int mCurItemIndex;
	private int m_nCheckedIndex;
	@Override
   public void onCreate(Bundle savedInstanceState)
   {
   	super.onCreate(savedInstanceState);
   	setContentView(R.layout.file_explorer_listdialog);   	
   	Bundle info = getIntent().getExtras();   	
   	String title = info.getString("title");   	
   	int nSelectedItem = info.getInt("selectedItem");   	
   	m_Items = info.getStringArrayList("items");   	
   	// count must not exceed the size of items, or the copy loop below throws; a count of 0 yields
   	// an empty list.
   	m_nItemCount = info.getInt("count"); 
   	mCurItemIndex = nSelectedItem;
   	nLog.e("oncreate "+nSelectedItem);	 	
   	setTitle(title);  	
   	m_ItemList = new ArrayList<Object>(); 
   	for( int i = 0; i<m_nItemCount; i++ )
		m_ItemList.add(m_Items.get(i));  	
   	m_ListView = (ListView)findViewById(R.id.dialogList);
   	mAdapter = new ListAdapter(this, R.layout.file_explorer_radiobuttonlistcell, m_ItemList);
   	m_ListView.setAdapter(mAdapter);  
   	// Set before any interaction so that leaving with Back reports RESULT_CANCELED; the click
   	// handler overwrites it.
   	setResult(RESULT_CANCELED, new Intent());
   	// Scrolls the list so the caller's selected row is in view.
   	m_ListView.setSelection(nSelectedItem);
   	m_ListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
   	m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
   	{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Reuses the launching intent, so the result carries the original extras alongside
				// selectedIndex.
				Intent intent = getIntent();				
				intent.putExtra("selectedIndex", position);				
				setResult(RESULT_OK, intent);
				finish();
			}
		});	   
   	m_ListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
   	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				mCurItemIndex = position;
				// Rebinds every visible row so the radio check follows the newly focused position.
				mAdapter.notifyDataSetChanged();					
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});  
   }

   private class ListAdapter extends ArrayAdapter<Object>
   {	   	
   	 /**
   	  * Same list instance passed to the superclass; rows are read from it and cast to String in
   	  * getView.
   	  */
   	 private ArrayList<Object> items;
   	
   	 public ListAdapter(Context context, int textViewResourceId, ArrayList<Object> itemList)
   	 {
   		 super(context, textViewResourceId, itemList);
   		 this.items = itemList;
   	 }
     @Override     	
   	 public View getView(int nIndex, View convertView, ViewGroup parent) 
     {   		 
   	 	  View v = convertView;
   	 	  // Inflate only when there is no recycled row to reuse.
   	 	  if (v == null) 
   	 	  {
        	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(R.layout.file_explorer_radiobuttonlistcell, null);        	          	
        }	
        String szItem = (String) items.get(nIndex);        
        RadioButton radioButton = (RadioButton) v.findViewById(R.id.radioButtonListCellItem);             
        TextView textView = (TextView) v.findViewById(R.id.textViewListCellItem);
        textView.setText("  "+szItem);        
        // Both branches are needed because recycled rows keep their old check state. mCurItemIndex
        // starts at the caller's selected item, so that row is checked until focus moves.
        if(nIndex == mCurItemIndex) 
				{
        	radioButton.setChecked(true);				
				} 
        else 
				{					
					radioButton.setChecked(false);
				}	
        return v;
   	 }
   }
}
