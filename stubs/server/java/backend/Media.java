// Stand-in for the app's backend server: background music, covers and smilies, and the media files it makes (PNG, update package, thumbnails).
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Part;
import backend.Server.Req;
import backend.State.CoverGroup;
import backend.State.CoverPic;
import backend.State.Music;
import backend.State.Smilie;
import backend.State.User;

class Media {

	private final State s;

	Media(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/get_music_list", this::musicList);
		m.put("gender/get_cover_list", this::coverList);
		m.put("gender/upload_cover", this::uploadCover);
		m.put("gender/change_cover", this::changeCover);
		m.put("gender/delete_cover", this::deleteCover);
		m.put("gender/comment_smilies", this::smilies);
	}

	/** userId: array of Music {MusicId, Name, Icon, Audio (mp3 url)}. */
	private Object musicList(Req r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Music m : s.music) {
			out.add(State.obj("MusicId", m.MusicId, "Name", m.Name, "Icon", r.url(m.Icon), "Audio", r.url(m.Audio)));
		}
		return State.arr(out);
	}

	private JSONObject picJson(CoverPic c, Req r) {
		return State.obj("Id", c.Id, "Url", r.url(c.File), "Width", c.Width, "Height", c.Height);
	}

	/** userId: array of cover groups; type 0 "我的封面" holds the user's uploads, then the system groups. */
	private Object coverList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		JSONArray out = new JSONArray();
		JSONArray mine = new JSONArray();
		for (CoverPic c : s.covers) {
			if (c.type == 0 && c.UserId == u.UserId) {
				mine.put(picJson(c, r));
			}
		}
		out.put(State.obj("type", 0, "name", "我的封面", "list", mine));
		for (CoverGroup g : s.coverGroups) {
			JSONArray list = new JSONArray();
			for (CoverPic c : s.covers) {
				if (c.type == g.type && c.UserId == 0) {
					list.put(picJson(c, r));
				}
			}
			out.put(State.obj("type", g.type, "name", g.name, "list", list));
		}
		return out;
	}

	/** userId (VIP only, else error 400), file picFile: stores a cover of the user's own; answers the Pic. */
	private Object uploadCover(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		if (!State.isVip(u)) {
			throw new Fail(400, "开通会员后才能上传封面");
		}
		Part p = r.file("picFile");
		if (p == null) {
			throw new Fail(508, "没有收到图片");
		}
		CoverPic c = new CoverPic();
		c.Id = s.nextId("cover");
		c.UserId = u.UserId;
		c.type = 0;
		c.File = s.store(p, "cover", "jpg");
		int[] size = imageSize(p.data);
		c.Width = size[0];
		c.Height = size[1];
		s.covers.add(c);
		return picJson(c, r);
	}

	private CoverPic usable(Req r, User u) throws Fail {
		int id = r.num("coverId", 0);
		for (CoverPic c : s.covers) {
			if (c.Id == id && (c.UserId == 0 || c.UserId == u.UserId)) {
				return c;
			}
		}
		throw new Fail(500, "封面不存在");
	}

	/** userId, coverId: the user's CurrentCover becomes that picture. */
	private Object changeCover(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		u.CurrentCover = usable(r, u).File;
		return "1";
	}

	/** userId, coverId: deletes one of the user's own covers. */
	private Object deleteCover(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		CoverPic c = usable(r, u);
		if (c.UserId != u.UserId) {
			throw new Fail(500, "系统封面不能删除");
		}
		s.covers.remove(c);
		if (c.File.equals(u.CurrentCover)) {
			u.CurrentCover = null;
		}
		return "1";
	}

	/** userId (optional): array of Smilies. */
	private Object smilies(Req r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Smilie x : s.smilies) {
			out.add(State.smilieJson(x, r));
		}
		return State.arr(out);
	}

	// ------------------------------------------------------------------ generated files

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (n.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	/** The bytes of a seed "files" entry: kind png (width, height, color "#rrggbb"), file (stubs/server/files/name) or apk. */
	static byte[] generate(JSONObject spec) throws JSONException, IOException {
		String kind = spec.getString("kind");
		if (kind.equals("png")) {
			return png(spec.getInt("width"), spec.getInt("height"), Integer.parseInt(spec.getString("color").substring(1), 16));
		}
		if (kind.equals("file")) {
			return Files.readAllBytes(new File("stubs/server/files", spec.getString("name")).toPath());
		}
		if (kind.equals("apk")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				zip.write(("Manifest-Version: 1.0\r\nVersion-Name: " + spec.optString("note", "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			return out.toByteArray();
		}
		throw new JSONException("unknown file kind " + kind);
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static final Pattern THUMBNAIL = Pattern.compile("(.+)_(\\d{1,4})x(\\d{1,4})\\.([A-Za-z]+)");

	/**
	 * Writes the file "&lt;base&gt;_&lt;w&gt;x&lt;h&gt;.&lt;ext&gt;" (the list thumbnails the app asks for) from the stored picture
	 * "&lt;base&gt;.&lt;ext&gt;", scaled down to fit in w by h; does nothing for other names or unreadable pictures.
	 */
	static synchronized void thumbnail(File dir, String name) throws IOException {
		Matcher m = THUMBNAIL.matcher(name);
		File original = m.matches() ? new File(dir, m.group(1) + "." + m.group(4)) : null;
		if (original == null || !original.isFile()) {
			return;
		}
		BufferedImage image = ImageIO.read(original);
		if (image == null) {
			return;
		}
		double scale = Math.min(1, Math.min(Integer.parseInt(m.group(2)) / (double) image.getWidth(), Integer.parseInt(m.group(3)) / (double) image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		String ext = m.group(4).toLowerCase();
		File part = new File(dir, name + ".part");
		if (ImageIO.write(small, ext.equals("jpg") ? "jpeg" : ext, part)) {
			Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		part.delete();
	}

	/** Width and height of a PNG, GIF or JPEG, or {0, 0} when it is none of these. */
	static int[] imageSize(byte[] d) {
		if (d.length >= 24 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return new int[] { be32(d, 16), be32(d, 20) };
		}
		if (d.length >= 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return new int[] { (d[6] & 0xFF) | (d[7] & 0xFF) << 8, (d[8] & 0xFF) | (d[9] & 0xFF) << 8 };
		}
		if (d.length >= 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
			int i = 2;
			while (i + 9 < d.length) {
				if ((d[i] & 0xFF) != 0xFF) {
					i++;
					continue;
				}
				int marker = d[i + 1] & 0xFF;
				if (marker == 0xFF) {
					i++;
					continue;
				}
				if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
					i += 2;
					continue;
				}
				int length = (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					int height = (d[i + 5] & 0xFF) << 8 | (d[i + 6] & 0xFF);
					int width = (d[i + 7] & 0xFF) << 8 | (d[i + 8] & 0xFF);
					return new int[] { width, height };
				}
				i += 2 + length;
			}
		}
		return new int[] { 0, 0 };
	}

	private static int be32(byte[] d, int at) {
		return (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | (d[at + 3] & 0xFF);
	}
}
