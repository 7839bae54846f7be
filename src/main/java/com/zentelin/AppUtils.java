package com.zentelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class AppUtils {
	private static String basePath;
	
	/**
	 * 获取基本路径。
	 * @return String 返回基本路径。
	 */
	public static String getBasePath() {
		return basePath;
	}
	
	/**
	 * 设置基本路径。将此当作后续一切都从此路径算起的基础路径。
	 * @param path String 指定的基本路径。
	 */
	public static void setBasePath(String path) {
		basePath = path;
	}
	
	/**
	 * 将 dip 值转换为像素值。
	 * @param context Context 上下文实例。
	 * @param dip float dip 值。
	 * @return int 返回像素值。
	 */
	public static int dipToPx(Context context, float dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest for positive values: 6.5dip at density
		// 1.5 gives 9.75, then 10px.
		return (int)(dip * scale + 0.5f);
	}
	
	/**
	 * 将像素值转换为 dip 值。
	 * @param context Context 上下文实例。
	 * @param pxValue float 像素值。
	 * @return int 返回 dip 值。
	 */
	public static int pxToDip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding: 10px at density 1.5 gives 6.67, plus 0.5, so 7dip.
        return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 从游标位置读取指定数量的字节，并将游标前移。
	 * @param count int 读取字节大小。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前字节起算位置。
	 * @param reverse boolean 控制高位低位读取顺序。
	 * @return byte[] 读取到的字节数组。
	 */
	public static byte[] readBytes(int count, byte[] buffer, StringBuffer seq, boolean reverse) {
		// The cursor is kept as decimal text in seq and advanced before copying. A read past the
		// end of buffer throws but leaves the cursor moved.
		int start = Integer.valueOf(seq.toString());
		seq.setLength(0);
		seq.append(start + count);
		
		byte[] data = new byte[count];
		
		// Reversed order lets callers treat data[0] as the lowest byte, so the buffer is read
		// big-endian.
		if (reverse) {
			for (int i = 0; i < count; ++i) {
				data[count - i - 1] = buffer[start + i];
			}
		} else {
			System.arraycopy(buffer, start, data, 0, count);
		}
		
		return data;
	}
	
	/**
	 * 判断字符串长度是否为手机号的 11 位。
	 * @param phone String 数字字符串。
	 * @return boolean 长度为 11 则返回 true 。
	 */
	public static boolean isPhoneNumber(String phone) {
		// Only the length is checked, and null throws.
		return phone.length() == 11;
	}
	
	/**
	 * 判断字符串是否符合要求。
	 * @param password String 字符串。
	 * @return boolean 大于等于六位则返回 true 。
	 */
	public static boolean isLongEnough(String password) {
		return password.length() >= 6;
	}
	
	/**
	 * 返回基本路径下由两段路径拼接而成的文件。
	 * @param baseDir String 基础文件夹。
	 * @param name String 子目录名称。
	 * @return File 返回文件对象，当传入文件夹空时为空。
	 */
	public static File getSubFile(String baseDir, String name) {
		File ret;
		if (baseDir == null) {
			ret = null;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(baseDir);
			sb.append(name);
			// basePath is prepended as given, with no separator added. Set it first, since a null
			// basePath becomes the text "null".
			ret = new File(basePath + sb.toString());
		}
		return ret;
	}
	
	/**
	 * 获取指定文件。
	 * @param name String 文件路径加名称。
	 * @return File 返回文件。
	 */
	public static File getFile(String name) {
		return new File(basePath + name);
	}
	
	/**
	 * 读取整数。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前读取的位置(游标起算位置)。
	 * @return int 返回此整数。
	 */
	public static int readInt(byte[] buffer, StringBuffer seq) {
		byte[] data = readBytes(4, buffer, seq, true);
		// Masking strips the sign extension of Java bytes. For example, bytes 00 00 01 FF read as
		// 0x000001FF, which is 511.
		int v0 = (data[0]) & 0x000000FF;
		int v1 = (data[1] << 8) & 0x0000FF00;
		int v2 = (data[2] << 16) & 0x00FF0000;
		int v3 = (data[3] << 24) & 0xFF000000;
		return v0 | v1 | v2 | v3;
	}
	

	/**
	 * 返回单精度小数。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前读取的位置(游标起算位置)。
	 * @return float 返回结果。
	 */
	public static float readFloat(byte[] buffer, StringBuffer seq) {
		int value = readInt(buffer, seq);
		return Float.intBitsToFloat(value);
	}
	
	/**
	 * 返回双精度小数。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前读取的位置(游标起算位置)。
	 * @return double 返回结果。
	 */
	public static double readDouble(byte[] buffer, StringBuffer seq) {
		long value = readLong(buffer, seq);
		return Double.longBitsToDouble(value);
	}
	
	/**
	 * 返回长整数。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前读取的位置(游标起算位置)。
	 * @return long 返回结果。
	 */
	public static long readLong(byte[] buffer, StringBuffer seq) {
		byte[] data = readBytes(8, buffer, seq, true);
		// Each byte is widened to long before shifting, since an int shift wraps its distance
		// modulo 32.
		long v0 = ((long) data[0]) & 0x00000000000000FFL;
		long v1 = ((long) data[1] << 8) & 0x000000000000FF00L;
		long v2 = ((long) data[2] << 16) & 0x0000000000FF0000L;
		long v3 = ((long) data[3] << 24) & 0x00000000FF000000L;
		long v4 = ((long) data[4] << 32) & 0x000000FF00000000L;
		long v5 = ((long) data[5] << 40) & 0x0000FF0000000000L;
		long v6 = ((long) data[6] << 48) & 0x00FF000000000000L;
		long v7 = ((long) data[7] << 56) & 0xFF00000000000000L;
		return v0 | v1 | v2 | v3 | v4 | v5 | v6 | v7;
	}
	
	/**
	 * 读取字符串。
	 * @param buffer byte[] 字节数组。
	 * @param seq StringBuffer 当前读取的位置(游标起算位置)。
	 * @return String 返回字符串。
	 */
	public static String readString(byte[] buffer, StringBuffer seq) {
		// The length prefix counts bytes, not characters, and a negative length throws. On a
		// decoding error the trace is printed and null is returned.
		int byteLength = readInt(buffer, seq);
		byte[] data = readBytes(byteLength, buffer, seq, false);
		String ret = null;
		try {
			ret = new String(data, "unicode");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 将小数转换为字符串，小数位数未被使用。
	 * @param value float 要输出的数目。
	 * @param decimalCount int 小数位数。
	 * @return String 返回结果字符串。
	 */
	public static String formatFloat(float value, int decimalCount) {
		return String.valueOf(value);
	}
	
	public static Bitmap scaleBitmap(BaseActivity activity, Bitmap bitmap, int width) {
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Float division keeps the ratio, and height scales by the same factor: 400x300 scaled to
	    // width 200 gives 200x150.
	    float scaleWidth = ((float) width) / bitmap.getWidth();
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleWidth);
	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * 空方法，不做任何事情。
	 */
	public static void noOp() {
		
	}
	
	public static void applyLayout(View view, int[] layout) {
		// layout holds left margin, top margin, width and height, so it needs at least four
		// entries. A width or height of 0 means wrap content.
		int w = layout[2] != 0 ? layout[2] : RelativeLayout.LayoutParams.WRAP_CONTENT;
		int h = layout[3] != 0 ? layout[3] : RelativeLayout.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(layout[0], layout[1], 0, 0);
	    view.setLayoutParams(lp);
	}
	
	public static void setTextStyle(TextView textView, int textUnit, float textSize, int textColor) {
		textView.setTextSize(textUnit, textSize);
		textView.setTextColor(textColor);
	}
	
	/**
	 * 打印一句话后通过除零异常中止程序。在需要中止程序并检查原因时使用。
	 * @param info String 打印信息，也是出现问题的描述。
	 */
	public static void printThenCrash(String info) {
		System.out.println(info);
		// Throws ArithmeticException here, so the following line never runs.
		int y = 1 / 0;
		System.out.println(y);
	}
}
