/*
 * Builds one textured square in OpenGL ES 1.x fixed-point form and draws it twice: once at the
 * given alpha, then mirrored, squashed and dimmed below itself as a reflection. The constructor
 * fills three direct buffers once, and draw only binds and reuses them. draw applies a translate
 * and a scale to the current matrix and leaves them in place, so callers that need the matrix
 * unchanged afterwards must save and restore it around the call.
 */
package net.pelbetro.ntobeplayer.music;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class IconFace {

	private IntBuffer mVertexBuffer;
	private IntBuffer mTextureBuffer;
	private ByteBuffer  mIndexBuffer;

	@SuppressWarnings("unused")
	private static final String TAG = "IconFace";

	public IconFace() {
		// 65536 is 1.0 in GL_FIXED 16.16 format, so one*7/5 = 458752/5 = 91750, about 1.4 units
		// from the centre on each axis.
		int one = 65536;

		int vertices_icon[] = {
				-one*7/5, -one*7/5,  one,
				-one*7/5, one*7/5,    one,
				one*7/5, -one*7/5,    one,
				one*7/5, one*7/5,   one,
		};

		// Two triangles over vertices 0 bottom-left, 1 top-left, 2 bottom-right and 3 top-right
		// cover the whole square.
		byte indices[] = {
				1, 3, 2, 
				1, 2, 0, 
		};

		// The t coordinate is inverted, with the bottom vertices at one and the top at 0, so the
		// image is not drawn upside down.
		int texCoord[] = {
				0, one,
				0, 0,
				one, one,
				one, 0,
		};

		// Each int takes 4 bytes, and GL reads direct buffers in native byte order.
		ByteBuffer vbb_icon = ByteBuffer.allocateDirect(vertices_icon.length * 4);
		vbb_icon.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb_icon.asIntBuffer();
		mVertexBuffer.put(vertices_icon);
		((Buffer) mVertexBuffer).position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoord.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTextureBuffer = tbb.asIntBuffer();
		mTextureBuffer.put(texCoord);
		((Buffer) mTextureBuffer).position(0);

		mIndexBuffer = ByteBuffer.allocateDirect(indices.length);
		mIndexBuffer.put(indices);
		((Buffer) mIndexBuffer).position(0);
	}

	public void draw(GL10 gl, int sel, float alpha) {
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
		gl.glColor4f(alpha, alpha, alpha, alpha);

		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTextureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

		// flipped, dimmed reflection below the icon
		gl.glTranslatef(0f, -2f, 0);
		// The scale comes after the translate, so the mirrored copy is centred 2 units lower at
		// 0.4 of the height.
		gl.glScalef(1f, -.4f, 1f);
		gl.glColor4f(0.1f, 0.1f, 0.1f, 0.1f);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
		// Restores opaque white so later draws are not tinted by the reflection colour.
		gl.glColor4f(1, 1, 1, 1);
	}
}
