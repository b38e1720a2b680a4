/*
 * Stand-in for the app's backend: the HTTP API behind Constraint.serverUrl, written from the app's
 * Fuel calls (only the endpoints they reach). It serves on 127.0.0.1 with nanohttpd, keeps users,
 * tokens, SMS codes, panos, praises, collections, banners, categories, styles, uploaded files and
 * upload temps in memory, starting from stubs/server/seed.json and the images in stubs/server/images,
 * and computes every reply from that store: JSON with code 100 on success, HTTP 401 for a missing or
 * unknown token, image URLs absolute on itself (url() + "/files/<name>"). SMS codes go to System.out.
 * Alone: java -cp nanohttpd-2.3.1.jar:gson-2.8.9.jar stubs/server/stubserver/PanoServer.java [port]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import fi.iki.elonen.NanoHTTPD;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanoServer extends NanoHTTPD {

    public static class User { public int user_id; public String phone, password, nickname, avatar, brief, areatext, packagename, createddt; }
    public static class Pano { public int pano_id, user_id, cate_id, seecount, praisecount, ispicking; public String pano_name, addtime, background, icon; public List<String> tags = new ArrayList<>(); }
    public static class Category { public int cate_id; public String name; }
    public static class Style { public String name; }
    public static class Banner { public int id, user_id; public String title, imgurl; }
    public static class Temp { public String pic_url, thumb_image_url, title; }
    static class Seed { String default_avatar; List<User> users; List<Category> categories; List<Style> styles; List<Pano> panos; List<Banner> banners; }

    // The store. Image fields hold "/files/<name>" (or an absolute URL a client sent); replies make them absolute.
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();          // access_token -> user_id
    public final Map<String, String> smsCodes = new HashMap<>();         // mobile -> code last sent
    public final Map<Integer, Pano> panos = new LinkedHashMap<>();
    public final Map<Integer, Set<Integer>> praises = new HashMap<>();   // user_id -> praised pano ids
    public final Map<Integer, Set<Integer>> collects = new HashMap<>();  // user_id -> collected pano ids, in order
    public final List<Banner> banners = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Style> styles = new ArrayList<>();
    public final Map<String, byte[]> uploads = new HashMap<>();          // file name -> bytes, served at /files/<name>
    public final Map<Integer, List<Temp>> temps = new HashMap<>();       // user_id -> pictures waiting to be published
    /** panoview_url is this + pano_id: the viewer address the app itself builds (Constraint.panoUrl). */
    public String panoViewUrl = "http://view.pano.example/#/panoview/";

    private final int port;
    private final File imagesDir;
    private final String defaultAvatar;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private int nextUserId, nextPanoId, nextBannerId, nextUpload = 1;

    public PanoServer(int port, File seedDir) throws IOException {
        super("127.0.0.1", port);
        this.port = port;
        this.imagesDir = new File(seedDir, "images");
        Seed seed;
        try (Reader r = new InputStreamReader(new FileInputStream(new File(seedDir, "seed.json")), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(r, Seed.class);
        }
        defaultAvatar = "/files/" + seed.default_avatar;
        for (User u : seed.users) { u.avatar = "/files/" + u.avatar; users.put(u.user_id, u); }
        for (Pano pano : seed.panos) { pano.background = "/files/" + pano.background; pano.icon = "/files/" + pano.icon; panos.put(pano.pano_id, pano); }
        for (Banner b : seed.banners) { b.imgurl = "/files/" + b.imgurl; banners.add(b); }
        categories.addAll(seed.categories);
        styles.addAll(seed.styles);
        nextUserId = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
        nextPanoId = panos.isEmpty() ? 1 : Collections.max(panos.keySet()) + 1;
        for (Banner b : banners) nextBannerId = Math.max(nextBannerId, b.id);
        nextBannerId++;
    }

    public String url() {
        return "http://127.0.0.1:" + (getListeningPort() > 0 ? getListeningPort() : port);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("stubs/server");
        try {
            File here = new File(PanoServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (new File(here.getParentFile().getParentFile(), "seed.json").isFile()) dir = here.getParentFile().getParentFile();
        } catch (Exception ignored) {
        }
        if (!new File(dir, "seed.json").isFile()) dir = new File(".");
        PanoServer server = new PanoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, dir);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.out.println("PanoServer on " + server.url() + " (seed " + dir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession s) {
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, String> files = new HashMap<>();
            String body = readParams(s, p, files);
            synchronized (this) {
                return handle(s.getMethod().name() + " " + s.getUri(), p, body, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return json(Response.Status.INTERNAL_ERROR, map("code", 500, "msg", String.valueOf(e)));
        }
    }

    /**
     * Fills p from the query and the body (Fuel sends a POST's or PUT's parameters as a form body,
     * an upload as multipart) and returns any other body as text (the JSON of batchuploadpanotemps).
     */
    private String readParams(IHTTPSession s, Map<String, String> p, Map<String, String> files) throws Exception {
        String type = String.valueOf(s.getHeaders().get("content-type")).toLowerCase();
        String body = "";
        if (s.getMethod() == Method.POST && type.startsWith("multipart/form-data")) {
            s.parseBody(files);
        } else if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) {
            String length = s.getHeaders().get("content-length");
            byte[] buf = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            new DataInputStream(s.getInputStream()).readFully(buf);
            body = new String(buf, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                body = "";
            }
        }
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
            if (!e.getValue().isEmpty() && e.getValue().get(0) != null) p.putIfAbsent(e.getKey(), e.getValue().get(0));
        }
        // nanohttpd saves every multipart part that has a Content-Type as a file; Fuel gives its text
        // parts one ("action"), so a part without a file name is read back as a parameter.
        for (String k : new ArrayList<>(files.keySet())) {
            if (p.getOrDefault(k, "").isEmpty()) {
                String path = files.remove(k);
                p.put(k, path.isEmpty() ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            }
        }
        return body;
    }

    private Response handle(String route, Map<String, String> p, String body, Map<String, String> files) throws IOException {
        String path = route.substring(route.indexOf(' ') + 1);
        boolean open = path.startsWith("/api/front") || path.startsWith("/files/") || path.equals("/api/view/get_panoinfo")
                || path.equals("/api/sms/send") || path.equals("/api/user/apps/login") || path.equals("/api/user/apps/register/vcode")
                || path.equals("/api/user/apps/retrievepassword/phone/sms");
        User me = p.get("token") == null ? null : users.get(tokens.get(p.get("token")));
        if (!open && me == null) return json(Response.Status.UNAUTHORIZED, map("code", 401, "msg", "请先登录"));
        Matcher match;

        if (route.equals("POST /api/user/apps/login")) {
            User u = byPhone(p.get("username"));
            if (u == null || !u.password.equals(p.get("password"))) return fail(2, "用户名或密码错误");
            return ok(map("access_token", newToken(u), "nickname", u.nickname, "avatar", full(u.avatar)));
        }
        if (route.equals("POST /api/sms/send")) {
            String mobile = p.getOrDefault("mobile", "");
            boolean reset = "true".equals(p.get("isretrievepwd"));
            if (!mobile.matches("1\\d{10}")) return fail(2, "手机号格式不正确");
            if (!reset && byPhone(mobile) != null) return fail(1, "此手机号已经注册");
            if (reset && byPhone(mobile) == null) return fail(2, "此手机号没有注册");
            int low = (int) Math.pow(10, 3 + random.nextInt(3)); // a 4 to 6 digit code
            String code = String.valueOf(low + random.nextInt(9 * low));
            smsCodes.put(mobile, code);
            // The code is only printed here; the real service texts it to the phone.
            System.out.println("SMS code for " + mobile + ": " + code);
            return ok(null);
        }
        if (route.equals("POST /api/user/apps/register/vcode")) {
            String phone = p.getOrDefault("username", ""), nickname = p.getOrDefault("nickname", ""), password = p.getOrDefault("password", "");
            if (phone.isEmpty() || nickname.isEmpty() || password.isEmpty()) return fail(2, "信息不完整");
            if (byPhone(phone) != null) return fail(1, "此手机号已经注册");
            if (!useCode(phone, p.get("vcode"))) return fail(2, "验证码错误");
            User u = new User();
            u.user_id = nextUserId++;
            u.phone = phone;
            u.password = password;
            u.nickname = nickname;
            u.avatar = defaultAvatar;
            u.brief = "";
            u.areatext = "";
            u.packagename = "免费版";
            u.createddt = now("yyyy-MM-dd'T'HH:mm:ss");
            users.put(u.user_id, u);
            return ok(map("nickname", u.nickname, "access_token", newToken(u)));
        }
        if (route.equals("PUT /api/user/apps/retrievepassword/phone/sms")) {
            User u = byPhone(p.get("username"));
            if (u == null || !useCode(u.phone, p.get("vcode"))) return fail(2, "手机号或验证码错误");
            u.password = "111111";
            return ok(null);
        }
        if (route.equals("PUT /api/user/apps/retrievepassword/phone")) {
            String password = p.getOrDefault("password", "");
            if (!me.phone.equals(p.get("username")) || !me.password.equals(p.get("oldpassword"))
                    || password.isEmpty() || !password.equals(p.get("againpassword"))) return fail(2, "原密码错误或两次密码不一致");
            me.password = password;
            return ok(null);
        }
        if (route.equals("GET /api/user/session")) {
            return ok(map("phone", me.phone, "areatext", me.areatext, "packagename", me.packagename, "createddt", me.createddt, "dec", me.brief));
        }
        if ((match = re("GET /api/zaigou/user/projects/(\\d+)/(\\d+)", route)) != null) {
            return ok(pageOf(mine(me, 0, p.get("keyword")), num(match.group(1), 1), num(match.group(2), 1), true));
        }
        if (route.equals("POST /api/frontpano/searchpano")) {
            boolean picked = "1".equals(p.get("ispicking"));
            int userId = num(p.get("user_id"), 0);
            List<Pano> all = new ArrayList<>();
            for (Pano pano : newest()) {
                if ((!picked || pano.ispicking == 1) && (userId == 0 || pano.user_id == userId) && matches(pano, p.get("keyword"))) all.add(pano);
            }
            // An empty orderby (the author screen's first load, under 最多浏览) sorts by reads too.
            if ("seecount".equals(p.get("orderby")) || "".equals(p.get("orderby"))) all.sort((a, b) -> b.seecount - a.seecount);
            if ("praisecount".equals(p.get("orderby"))) all.sort((a, b) -> b.praisecount - a.praisecount);
            return ok(pageOf(all, num(p.get("pageIndex"), 1), num(p.get("pageSize"), 10), false));
        }
        if ((match = re("POST /api/user/(panopraises|panocollects)/(\\d+)", route)) != null) {
            Pano pano = panos.get(num(match.group(2), 0));
            if (pano == null) return fail(2, "没有这个全景");
            if (match.group(1).equals("panocollects")) {
                collects.computeIfAbsent(me.user_id, k -> new LinkedHashSet<>()).add(pano.pano_id);
            } else if (praises.computeIfAbsent(me.user_id, k -> new HashSet<>()).add(pano.pano_id)) {
                pano.praisecount++;
            }
            return ok(null);
        }
        if (route.equals("POST /api/view/get_panoinfo")) {
            Pano pano = panos.get(num(p.get("pano_id"), 0));
            if (pano == null) return fail(2, "没有这个全景");
            return ok(map("icon_src", full(pano.icon)));
        }
        if (route.equals("GET /api/front/getauthorlist")) {
            String keyword = p.getOrDefault("keyword", "").trim().toLowerCase();
            List<Map<String, Object>> all = new ArrayList<>();
            for (User u : users.values()) {
                int[] sum = sums(u.user_id);
                if (sum[0] > 0 && u.nickname.toLowerCase().contains(keyword)) {
                    all.add(map("user_id", u.user_id, "nickname", u.nickname, "avatar", full(u.avatar), "seecount", sum[1], "praisecount", sum[2]));
                }
            }
            all.sort((a, b) -> (Integer) b.get("seecount") - (Integer) a.get("seecount"));
            return ok(slice(all, num(p.get("pageIndex"), 1), num(p.get("pageSize"), 20)));
        }
        if (route.equals("GET /api/front/getauthor")) {
            User u = users.get(num(p.get("user_id"), 0));
            if (u == null) return fail(2, "没有这个作者");
            int[] sum = sums(u.user_id);
            return ok(map("nickname", u.nickname, "avatar", full(u.avatar), "panonum", sum[0], "seecount", sum[1], "praisecount", sum[2]));
        }
        if ((match = re("GET /api/user/panos/(\\d+)/(\\d+)", route)) != null) {
            return ok(pageOf(mine(me, num(p.get("cateid"), 0), p.get("keyword")), num(match.group(1), 1), num(match.group(2), 20), true));
        }
        if ((match = re("GET /api/user/collects/(\\d+)/(\\d+)", route)) != null) {
            List<Pano> all = new ArrayList<>();
            for (int id : collects.getOrDefault(me.user_id, Collections.<Integer>emptySet())) {
                if (panos.containsKey(id)) all.add(0, panos.get(id)); // latest collected first
            }
            return ok(pageOf(all, num(match.group(1), 1), num(match.group(2), 20), true));
        }
        if ((match = re("DELETE /api/user/panos/(\\d+)", route)) != null) {
            Pano pano = panos.get(num(match.group(1), 0));
            if (pano == null || pano.user_id != me.user_id) return fail(2, "没有这个作品");
            panos.remove(pano.pano_id);
            for (Set<Integer> ids : praises.values()) ids.remove(pano.pano_id);
            for (Set<Integer> ids : collects.values()) ids.remove(pano.pano_id);
            return ok(null);
        }
        if (route.equals("GET /api/user/panocates")) {
            List<Object> list = new ArrayList<>();
            for (Category c : categories) list.add(map("cate_id", c.cate_id, "name", c.name));
            return ok(list);
        }
        if (route.equals("GET /api/zaigou/decorationstyles")) {
            List<Object> list = new ArrayList<>();
            for (Style st : styles) list.add(map("name", st.name));
            return ok(list);
        }
        if (re("GET /api/user/hottags/\\d+", route) != null) {
            Map<String, Integer> uses = new LinkedHashMap<>();
            for (Pano pano : panos.values()) for (String tag : pano.tags) uses.merge(tag, 1, Integer::sum);
            List<String> names = new ArrayList<>(uses.keySet());
            names.sort((a, b) -> uses.get(b) - uses.get(a));
            List<Object> list = new ArrayList<>();
            for (String tag : names) list.add(map("tagname", tag));
            return ok(list);
        }
        if ((match = re("PUT /api/appmys/nickname/(.+)", route)) != null) {
            if (match.group(1).trim().isEmpty()) return fail(2, "昵称不能为空");
            me.nickname = match.group(1).trim();
            return ok(null);
        }
        if (re("PUT /api/appmys/avatar/?", route) != null) {
            if (p.getOrDefault("avatar", "").isEmpty()) return fail(2, "头像不能为空");
            me.avatar = p.get("avatar");
            return ok(null);
        }
        if (route.equals("GET /api/user/banners")) {
            List<Object> list = new ArrayList<>();
            for (Banner b : banners) if (b.user_id == me.user_id) list.add(map("id", b.id, "title", b.title, "full_imgurl", full(b.imgurl)));
            return ok(list);
        }
        match = re("PUT /api/user/banners/(\\d+)", route);
        if (route.equals("POST /api/user/banners") || match != null) {
            if (p.getOrDefault("imgurl", "").isEmpty()) return fail(2, "图片不能为空");
            Banner b = null;
            if (match == null) {
                b = new Banner();
                b.id = nextBannerId++;
                b.user_id = me.user_id;
                banners.add(b);
            } else {
                for (Banner old : banners) if (old.id == num(match.group(1), 0) && old.user_id == me.user_id) b = old;
                if (b == null) return fail(2, "没有这个背景图");
            }
            b.title = p.getOrDefault("title", "");
            b.imgurl = p.get("imgurl");
            return ok(null);
        }
        if (route.equals("POST /api/common/file/user/image/upload")) {
            if (p.getOrDefault("action", "").isEmpty() || files.isEmpty()) return fail(2, "没有上传的文件");
            String part = files.keySet().iterator().next();
            String name = "u" + nextUpload++ + (p.get(part).toLowerCase().endsWith(".png") ? ".png" : ".jpg");
            uploads.put(name, Files.readAllBytes(new File(files.get(part)).toPath()));
            String thumb = thumbnail(name);
            return ok(Collections.singletonList(map("url", "/files/" + name, "fullurl", full("/files/" + name),
                    "thumburl", "/files/" + thumb, "fullthumburl", full("/files/" + thumb))));
        }
        if (route.equals("POST /api/user/batchuploadpanotemps")) {
            List<Temp> list = new ArrayList<>();
            try {
                JsonReader reader = new JsonReader(new StringReader(body)); // strict: the body must be JSON
                JsonArray array = gson.getAdapter(JsonElement.class).read(reader).getAsJsonArray();
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("trailing data");
                for (JsonElement e : array) list.add(gson.fromJson(e, Temp.class));
            } catch (IOException | RuntimeException e) {
                return fail(2, "数据格式错误: " + e.getMessage());
            }
            for (Temp t : list) if (t == null || t.pic_url == null || t.pic_url.isEmpty()) return fail(2, "缺少图片地址");
            if (list.isEmpty()) return fail(2, "没有图片");
            temps.put(me.user_id, list);
            return ok(null);
        }
        if (route.equals("POST /api/userwalkpano/panos")) {
            List<Temp> list = temps.get(me.user_id);
            String name = p.getOrDefault("pano_name", "").trim();
            if (list == null || list.isEmpty()) return fail(2, "没有可发布的图片");
            if (name.isEmpty()) return fail(2, "项目名称不能为空");
            Pano pano = new Pano();
            pano.pano_id = nextPanoId++;
            pano.pano_name = name;
            pano.user_id = me.user_id;
            pano.addtime = now("yyyy-MM-dd HH:mm:ss");
            pano.background = list.get(0).pic_url;
            pano.icon = list.get(0).thumb_image_url == null || list.get(0).thumb_image_url.isEmpty() ? pano.background : list.get(0).thumb_image_url;
            panos.put(pano.pano_id, pano);
            temps.remove(me.user_id);
            return ok(null);
        }
        if (route.equals("GET /api/frontsite/indexpanos") || route.equals("GET /api/frontsite/recommendpanos")) {
            List<Pano> all = newest();
            if (route.endsWith("indexpanos")) all.removeIf(pano -> pano.ispicking != 1);
            else all.sort((a, b) -> b.praisecount - a.praisecount);
            List<Object> list = new ArrayList<>();
            for (Pano pano : all.subList(0, Math.min(10, all.size()))) {
                list.add(map("pano_name", pano.pano_name, "tag_id", String.join(",", pano.tags), "icon_src", full(pano.icon), "panoview_url", panoViewUrl + pano.pano_id));
            }
            return ok(list);
        }
        if ((match = re("GET /files/([\\w.-]+)", route)) != null) {
            String name = match.group(1);
            byte[] bytes = uploads.get(name);
            if (bytes == null && new File(imagesDir, name).isFile()) bytes = Files.readAllBytes(new File(imagesDir, name).toPath());
            if (bytes == null) return json(Response.Status.NOT_FOUND, map("code", 404, "msg", "没有这个文件"));
            return newFixedLengthResponse(Response.Status.OK, name.endsWith(".png") ? "image/png" : "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
        }
        return json(Response.Status.NOT_FOUND, map("code", 404, "msg", "没有这个接口"));
    }

    /** A 200x200 centre crop of an uploaded image, kept beside it; the image itself when it is not one ImageIO reads. */
    private String thumbnail(String name) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(uploads.get(name)));
            if (src == null) return name;
            int side = Math.min(src.getWidth(), src.getHeight()), x0 = (src.getWidth() - side) / 2, y0 = (src.getHeight() - side) / 2;
            BufferedImage thumb = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) thumb.setRGB(x, y, src.getRGB(x0 + x * side / 200, y0 + y * side / 200));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            String thumbName = name.substring(0, name.lastIndexOf('.')) + "_thumb.jpg";
            uploads.put(thumbName, out.toByteArray());
            return thumbName;
        } catch (IOException e) {
            return name;
        }
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.user_id);
        return token;
    }

    /** True, and the code is used up, when vcode is the code last sent to phone. */
    private boolean useCode(String phone, String vcode) {
        if (vcode == null || !vcode.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    private List<Pano> newest() {
        List<Pano> all = new ArrayList<>(panos.values());
        all.sort((a, b) -> b.pano_id - a.pano_id);
        return all;
    }

    private boolean matches(Pano pano, String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        if (pano.pano_name.toLowerCase().contains(k)) return true;
        for (String tag : pano.tags) if (tag.toLowerCase().contains(k)) return true;
        return false;
    }

    /** The user's panos, newest first; cateid 0 or -1 means every category. */
    private List<Pano> mine(User me, int cateid, String keyword) {
        List<Pano> all = new ArrayList<>();
        for (Pano pano : newest()) if (pano.user_id == me.user_id && (cateid <= 0 || pano.cate_id == cateid) && matches(pano, keyword)) all.add(pano);
        return all;
    }

    /** {pano count, seecount sum, praisecount sum} over the user's panos. */
    private int[] sums(int userId) {
        int[] sum = new int[3];
        for (Pano pano : panos.values()) if (pano.user_id == userId) { sum[0]++; sum[1] += pano.seecount; sum[2] += pano.praisecount; }
        return sum;
    }

    private Map<String, Object> pageOf(List<Pano> all, int page, int size, boolean userShape) {
        List<Object> list = new ArrayList<>();
        for (Pano pano : slice(all, page, size)) {
            User u = users.get(pano.user_id);
            list.add(userShape
                    ? map("pano_id", pano.pano_id, "pano_name", pano.pano_name, "full_icon_src", full(pano.icon), "seecount", pano.seecount, "praisecount", pano.praisecount)
                    : map("pano_id", pano.pano_id, "pano_name", pano.pano_name, "user_nickname", u == null ? "" : u.nickname,
                          "user_avatar", u == null ? "" : full(u.avatar), "tag_id", String.join(",", pano.tags), "seecount", pano.seecount,
                          "praisecount", pano.praisecount, "addtime", pano.addtime, "full_background_image_url", full(pano.background),
                          "icon_src", full(pano.icon), "panoview_url", panoViewUrl + pano.pano_id));
        }
        return map("count", all.size(), "list", list);
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        if (size <= 0) size = 10;
        int from = Math.max(page - 1, 0) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private String full(String ref) {
        if (ref == null || ref.isEmpty() || ref.startsWith("http://") || ref.startsWith("https://")) return ref == null ? "" : ref;
        return url() + (ref.startsWith("/") ? "" : "/") + ref;
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static Matcher re(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Response ok(Object data) {
        Map<String, Object> m = map("code", 100, "msg", "success");
        if (data != null) m.put("data", data);
        return json(Response.Status.OK, m);
    }

    private Response fail(int code, String msg) {
        return json(Response.Status.OK, map("code", code, "msg", msg));
    }

    private Response json(Response.Status status, Object body) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", gson.toJson(body));
    }
}
