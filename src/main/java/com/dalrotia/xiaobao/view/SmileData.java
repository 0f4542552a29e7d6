/*
 * Maps 75 smiley codes of the form /:xiNN/ to drawable resources and renders them inside text. The
 * singleton from getInstance holds the code array and the code-to-drawable map. EditSmile,
 * textSmile and textSmileUrl scan text with the same lazy pattern and cover each known code with a
 * scaled-down ImageSpan, while textSmileNotify and encodeSmile turn codes into plain strings.
 * textSmileUrl also marks http and https addresses with a clickable span. Codes whose text is not
 * in the map stay as plain characters.
 */
package com.dalrotia.xiaobao.view;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrotia.xiaobao.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileData {
	/**
	 * Shared instance, created on the first getInstance call; every static helper goes through
	 * getInstance for its map lookups.
	 */
	public static SmileData smileData;
	/**
	 * Set during field initialisation, while smileName is still null, so initSmileName builds the
	 * array here; the later call in getInstance returns it unchanged and its result is discarded.
	 */
	public String[] smileName = initSmileName();
	public HashMap<String, Integer> smileMap = new HashMap<String, Integer>();

	/**
	 * Creates the instance and fills smileMap on first use; later calls return the same object
	 * without running InitMap again.
	 */
	public static SmileData getInstance() {
		if (smileData != null) {
			return smileData;
		}
		SmileData.smileData = new SmileData();
		smileData.initSmileName();
		smileData.InitMap();
		return smileData;
	}

	private String[] initSmileName() {
		if (smileName != null) {
			if (smileName.length >= 0) {
				return smileName;
			}
		}
		// Index 3 gives /:xi03/ and index 42 gives /:xi42/; the zero for indexes below 10 keeps
		// every code two digits long.
		final var smile = new String[75];
		for (var i = 0; i < smile.length; i++) {
			if (i < 10) {
				smile[i] = "/:xi0" + i + "/";
			} else {
				smile[i] = "/:xi" + i + "/";
			}
		}
		return smile;
	}

	/**
	 * Each code is keyed by its position in smileName, so the array must exist before this runs;
	 * the drawable suffixes skip some numbers, so index and suffix differ from index 7 onward.
	 */
	private void InitMap() {
		smileMap.put(smileName[0], R.drawable.f_static_000);
		smileMap.put(smileName[1], R.drawable.f_static_001);
		smileMap.put(smileName[2], R.drawable.f_static_002);
		smileMap.put(smileName[3], R.drawable.f_static_003);
		smileMap.put(smileName[4], R.drawable.f_static_004);
		smileMap.put(smileName[5], R.drawable.f_static_005);
		smileMap.put(smileName[6], R.drawable.f_static_006);
		smileMap.put(smileName[7], R.drawable.f_static_009);
		smileMap.put(smileName[8], R.drawable.f_static_010);
		smileMap.put(smileName[9], R.drawable.f_static_011);
		smileMap.put(smileName[10], R.drawable.f_static_012);
		smileMap.put(smileName[11], R.drawable.f_static_013);
		smileMap.put(smileName[12], R.drawable.f_static_014);
		smileMap.put(smileName[13], R.drawable.f_static_015);
		smileMap.put(smileName[14], R.drawable.f_static_017);
		smileMap.put(smileName[15], R.drawable.f_static_018);
		smileMap.put(smileName[16], R.drawable.f_static_019);
		smileMap.put(smileName[17], R.drawable.f_static_020);
		smileMap.put(smileName[18], R.drawable.f_static_021);
		smileMap.put(smileName[19], R.drawable.f_static_022);
		smileMap.put(smileName[20], R.drawable.f_static_023);
		smileMap.put(smileName[21], R.drawable.f_static_024);
		smileMap.put(smileName[22], R.drawable.f_static_025);
		smileMap.put(smileName[23], R.drawable.f_static_026);
		smileMap.put(smileName[24], R.drawable.f_static_027);
		smileMap.put(smileName[25], R.drawable.f_static_029);
		smileMap.put(smileName[26], R.drawable.f_static_030);
		smileMap.put(smileName[27], R.drawable.f_static_031);
		smileMap.put(smileName[28], R.drawable.f_static_033);
		smileMap.put(smileName[29], R.drawable.f_static_034);
		smileMap.put(smileName[30], R.drawable.f_static_035);
		smileMap.put(smileName[31], R.drawable.f_static_036);
		smileMap.put(smileName[32], R.drawable.f_static_037);
		smileMap.put(smileName[33], R.drawable.f_static_040);
		smileMap.put(smileName[34], R.drawable.f_static_041);
		smileMap.put(smileName[35], R.drawable.f_static_042);
		smileMap.put(smileName[36], R.drawable.f_static_043);
		smileMap.put(smileName[37], R.drawable.f_static_044);
		smileMap.put(smileName[38], R.drawable.f_static_045);
		smileMap.put(smileName[39], R.drawable.f_static_046);
		smileMap.put(smileName[40], R.drawable.f_static_048);
		smileMap.put(smileName[41], R.drawable.f_static_049);
		smileMap.put(smileName[42], R.drawable.f_static_050);
		smileMap.put(smileName[43], R.drawable.f_static_051);
		smileMap.put(smileName[44], R.drawable.f_static_052);
		smileMap.put(smileName[45], R.drawable.f_static_053);
		smileMap.put(smileName[46], R.drawable.f_static_054);
		smileMap.put(smileName[47], R.drawable.f_static_055);
		smileMap.put(smileName[48], R.drawable.f_static_056);
		smileMap.put(smileName[49], R.drawable.f_static_059);
		smileMap.put(smileName[50], R.drawable.f_static_061);
		smileMap.put(smileName[51], R.drawable.f_static_062);
		smileMap.put(smileName[52], R.drawable.f_static_063);
		smileMap.put(smileName[53], R.drawable.f_static_065);
		smileMap.put(smileName[54], R.drawable.f_static_066);
		smileMap.put(smileName[55], R.drawable.f_static_070);
		smileMap.put(smileName[56], R.drawable.f_static_072);
		smileMap.put(smileName[57], R.drawable.f_static_073);
		smileMap.put(smileName[58], R.drawable.f_static_074);
		smileMap.put(smileName[59], R.drawable.f_static_077);
		smileMap.put(smileName[60], R.drawable.f_static_094);
		smileMap.put(smileName[61], R.drawable.f_static_106);
		smileMap.put(smileName[62], R.drawable.f_static_081);
		smileMap.put(smileName[63], R.drawable.f_static_082);
		smileMap.put(smileName[64], R.drawable.f_static_083);
		smileMap.put(smileName[65], R.drawable.f_static_084);
		smileMap.put(smileName[66], R.drawable.f_static_085);
		smileMap.put(smileName[67], R.drawable.f_static_086);
		smileMap.put(smileName[68], R.drawable.f_static_087);
		smileMap.put(smileName[69], R.drawable.f_static_088);
		smileMap.put(smileName[70], R.drawable.f_static_089);
		smileMap.put(smileName[71], R.drawable.f_static_090);
		smileMap.put(smileName[72], R.drawable.f_static_091);
		smileMap.put(smileName[73], R.drawable.f_static_092);
		smileMap.put(smileName[74], R.drawable.f_static_093);
	}

	public static void EditSmile(String Content, int start, int count,
			EditText mEditText) {
		// Lazy match from /: to the next slash, so in hi/:xi03/x the match is /:xi03/ at offsets 2
		// to 9; the whole match, slashes included, is the map key.
		final var regex = "/:(.+?)/";
		final var pattern = Pattern.compile(regex);
		final var matcher = pattern.matcher(Content);
		final var spannableString = new SpannableStringBuilder(Content);
		var flag = false;
		while (matcher.find()) {
			final var key = matcher.group(0);
			// Codes with no map entry, such as /:abc/, keep their text and leave flag unchanged.
			if (getInstance().smileMap.get(key) == null) {
				continue;
			}
			flag = true;
			final var  imgId = getInstance().smileMap.get(key);
			final var drawable = mEditText.getContext().getResources()
					.getDrawable(imgId);
			// Scales the image to two thirds of its intrinsic size, so a 60 by 60 drawable is
			// drawn at 40 by 40.
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / 1.5),
					(int) (drawable.getIntrinsicHeight() / 1.5));
			final var imageSpan = new ImageSpan(drawable,
					ImageSpan.ALIGN_BOTTOM);
			// The span covers exactly the code's characters; because it is inclusive at its start,
			// text inserted right at the code's start becomes part of the span.
			spannableString.setSpan(imageSpan, matcher.start(0),
					matcher.start(0) + key.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// When at least one known code was found, the text is replaced and the cursor set to start
		// + count; with none, the EditText is left untouched.
		if (flag) {
			mEditText.setText(spannableString);
			mEditText.setSelection(start + count);
		}
	}

	/**
	 * Replaces every /:.../ run, whether the map knows it or not, with res; res is a regex
	 * replacement string, so a $ or backslash in it is treated specially.
	 */
	public static String encodeSmile(String Content, String res) {
		final var regex = "/:(.+?)/";
		return Content.replaceAll(regex, res);
	}

	/**
	 * Same scan as EditSmile, but it always sets the text, and its spans are exclusive at both
	 * ends.
	 */
	public static void textSmile(TextView textView, String Content) {
		final var regex = "/:(.+?)/";
		final var pattern = Pattern.compile(regex);
		final var matcher = pattern.matcher(Content);
		final var spannableString = new SpannableStringBuilder(Content);
		while (matcher.find()) {
			final var key = matcher.group(0);
			if (getInstance().smileMap.get(key) == null) {
				continue;
			}
			final var imgId = getInstance().smileMap.get(key);
			final var drawable = textView.getResources().getDrawable(imgId);
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / 1.5),
					(int) (drawable.getIntrinsicHeight() / 1.5));
			final var imageSpan = new ImageSpan(drawable,
					ImageSpan.ALIGN_BOTTOM);
			spannableString.setSpan(imageSpan, matcher.start(0),
					matcher.start(0) + key.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannableString);
	}

	/**
	 * 输入文字和TextView，显示表情和链接
	 *
	 * @param mTextView
	 * @param Content
	 */
	public static void textSmileUrl(TextView mTextView, String Content) {
		final var regex = "/:(.+?)/";
		final var pattern = Pattern.compile(regex);
		final var matcher = pattern.matcher(Content);
		final var spannableString = new SpannableStringBuilder(Content);
		while (matcher.find()) {
			// 获得匹配的字符串
			final var key = matcher.group(0);
			// 匹配字符串是否存在
			if (getInstance().smileMap.get(key) == null) {
				continue;
			}
			final var imgId = getInstance().smileMap.get(key);
			final var drawable = mTextView.getResources().getDrawable(imgId);
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / 1.5),
					(int) (drawable.getIntrinsicHeight() / 1.5));
			// 通过图片资源id来得到drawable，用一个ImageSpan来包装
			final var imageSpan = new ImageSpan(drawable,
					ImageSpan.ALIGN_BOTTOM);
			// 将该图片替换字符串中规定的位置中
			spannableString.setSpan(imageSpan, matcher.start(0),
					matcher.start(0) + key.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// A second pass over the original Content, covering each http or https address with a
		// MyClickSpan; its offsets line up with the builder because the image spans did not change
		// any characters.
		final var regex_one = "http[s]?:\\/\\/([-A-Z0-9a-z_]+\\.)+[-A-Z0-9a-z_]+([-A-Z0-9a-z_./?%&=]*)";
		final var pattern_one = Pattern.compile(regex_one);
		final var matcher_one = pattern_one.matcher(Content);
		while (matcher_one.find()) {
			final var start_one = matcher_one.start(); // 获取表达式的开始位置
			final var end_one = matcher_one.end(); // 获取表达式的结束位置
			// 通过正则表达式自动匹配，来替换超链接
			final var mache = Content.substring(start_one, end_one);
			final var myClickable = new MyClickSpan(mache);
			spannableString.setSpan(myClickable, start_one, end_one,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Every URLSpan present in the builder gets a UrlClickSpan over the same range, added
		// alongside the existing span.
		final var spans = spannableString.getSpans(0,
				spannableString.length(), URLSpan.class);// 找出所有的网络URL
		for (final URLSpan urlSpan : spans) {
			final var myURLSpan = new UrlClickSpan(urlSpan.getURL());
			spannableString.setSpan(myURLSpan,
					spannableString.getSpanStart(urlSpan),
					spannableString.getSpanEnd(urlSpan),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mTextView.setText(spannableString);
	}

	/**
	 * Returns Content with every known smiley code replaced by a placeholder word; unknown codes
	 * are kept as they are.
	 */
	public static String textSmileNotify(String Content) {
		final var regex = "/:(.+?)/";
		final var pattern = Pattern.compile(regex);
		final var matcher = pattern.matcher(Content);
		while (matcher.find()) {
			// 获得匹配的字符串
			final var key = matcher.group(0);
			// 匹配字符串是否存在
			if (getInstance().smileMap.get(key) == null) {
				continue;
			}
			// The matcher still walks the original string, so changing Content does not disturb
			// the scan; the codes hold no regex metacharacters, so replaceAll matches them
			// literally and replaces every repeat of the code at once.
			Content = Content.replaceAll(key, "[表情]");
		}
		return Content;
	}

	/**
	 * Click span for detected addresses: it is drawn in the paint's link colour without underline,
	 * and a click only prints a line to standard output.
	 */
	private static class MyClickSpan extends ClickableSpan {
		String text;

		public MyClickSpan(String text) {
			super();
			this.text = text;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false); // 去掉下划线
		}

		@Override
		public void onClick(View widget) {
			System.out.println("=============MyClickSpan onClick=========");
		}
	}

	/**
	 * Same look and click behaviour as MyClickSpan, but as a URLSpan it keeps the address
	 * available through getURL.
	 */
	private static class UrlClickSpan extends URLSpan {
		String text;

		public UrlClickSpan(String url) {
			super(url);
			text = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false); // 去掉下划线
		}

		@Override
		public void onClick(View widget) {
			System.out.println("=============UrlClickSpan onClick=========");
		}
	}

}
