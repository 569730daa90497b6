/*
 * Stand-in for the app's own REST backend, which can't be had: the in-memory state of the
 * replacement server (catalogue seeded from /backend/seed.json, users, tokens, purchases, codes,
 * comments, ratings, bookmarks, follows...) and the JSON views of it, spelled with the keys the
 * app's Gson models read. All access goes through BackendServer, which holds the Store's lock.
 */
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

final class Store {

    // ---- seed shapes (snake_case keys in seed.json) ----
    static final class Lang { int id; String code, name; }
    static final class Country { int id; String name; double lat, lng; }
    static final class City { int id, countryId; String name, description, releasedAt; Map<String, String> names = new HashMap<>(); double lat, lng; boolean popular; }
    static final class Author { int id; String name, lastName, slug, bio, instagram, blog; Map<String, String> bioLanguages = new HashMap<>(); }
    static final class Transport { int id, logo; String name; double speed, zoomLevel, lostWarningSensitivity; }
    static final class Clip { int id; String title, description, clip; }
    static final class Section { int id; String name, description, directions, label, colour, image; }
    static final class Stop { int id; Integer section; String title, description, clip, image, street; double lat, lng; }
    static final class Route {
        int id, cityId, authorId, listens, ratingCount; double ratingSum, distance, duration; float price;
        String group, lang, transport, productId, title, summary, description, createdAt, bestTime, startPoint, landmarks, precautions, placesToVisit;
        boolean featured, indoor; Clip farewellAudio, lostWarning;
        List<Clip> musics = new ArrayList<>(); List<Section> sections = new ArrayList<>(); List<Stop> stops = new ArrayList<>();
        boolean free() { return "000".equals(productId); }
    }
    static final class Banner { int id, position; String title, description, image, linkText, linkUrl; }
    static final class Advert { int id, position; String adType, name; boolean isDisplay; }
    static final class Feedback { int id; String title; }
    static final class Coupon { int id, credits; String code, type, group; Integer cityId; boolean booking; }
    static final class NItem { int id; String name, description; boolean email, push, emailEditable = true, pushEditable = true; }
    static final class NGroup { String name, icon; List<NItem> items = new ArrayList<>(); }
    static final class SeedUser { int id; Integer authorId; String email, password, name, lastName, swfCode; List<Integer> wishlist = new ArrayList<>(), purchases = new ArrayList<>(); }
    static final class SeedComment { int id, routeId, userId; String body, createdAt; }
    static final class Seed {
        String minAppVersion, feedbackDescription, feedbackCommentDescription;
        List<Lang> languages; List<Country> countries; List<City> cities; List<Author> authors; List<Transport> transports;
        List<Route> routes; List<Banner> banners; List<Advert> advertCards; List<Feedback> feedbacks; List<Coupon> coupons;
        List<NGroup> notificationGroups; List<SeedUser> users; List<SeedComment> comments;
    }

    // ---- runtime state ----
    static final class Credit { int id, userId, couponId, credits; Integer cityId; }
    static final class User {
        int id; String email, salt, hash, name, lastName, avatar, metric = "km", lang = "en", swfCode, deviceToken, newsletter;
        int swfCredits; boolean guest, swfRedeemed; Double lastLat, lastLng;
        Integer authorId;                                        // the author record of a user who writes tours
        final LinkedHashMap<Integer, Long> purchases = new LinkedHashMap<>();
        final Set<Integer> wishlist = new LinkedHashSet<>(), authors = new LinkedHashSet<>(), cities = new LinkedHashSet<>(), coupons = new HashSet<>();
        final List<Credit> credits = new ArrayList<>();
        final Map<Integer, boolean[]> notifications = new HashMap<>();
    }
    static final class Comment { int id, routeId, userId; Integer parentId; String body; boolean anonymous; long at; }
    static final class Session { int userId; String access, refresh; long expires; }

    static final Gson SEED_GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final long ACCESS_TTL_MS = 24L * 3600 * 1000;
    static final String GUEST_PASSWORD = "YOUR_GUEST_PASSWORD";

    final Seed seed;
    final Map<Integer, Lang> langs = new LinkedHashMap<>();
    final Map<Integer, Country> countries = new LinkedHashMap<>();
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<Integer, Author> authors = new LinkedHashMap<>();
    final Map<String, Transport> transports = new LinkedHashMap<>();
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();          // route -> user -> score
    final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    final Map<String, Integer> issued = new HashMap<>();                           // every access token ever issued -> user (for migration)
    final Map<String, Integer> deepLinks = new HashMap<>();                        // deep_link_token -> user
    final List<String[]> events = new ArrayList<>();                               // {kind, email, detail}
    final Map<String, byte[]> media = new HashMap<>();                             // resource and uploaded files
    final Map<String, String> md5s = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    String minAppVersion;
    String base = "http://127.0.0.1/";
    int nextId = 1000;

    Store() {
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("missing resource /backend/seed.json");
            seed = SEED_GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        minAppVersion = seed.minAppVersion;
        seed.languages.forEach(l -> langs.put(l.id, l));
        seed.countries.forEach(c -> countries.put(c.id, c));
        seed.cities.forEach(c -> cities.put(c.id, c));
        seed.authors.forEach(a -> authors.put(a.id, a));
        seed.transports.forEach(t -> transports.put(t.name, t));
        seed.routes.forEach(r -> routes.put(r.id, r));
        long now = System.currentTimeMillis();
        for (SeedUser s : seed.users) {
            User u = newUser(s.id, s.email, s.password);
            u.name = s.name; u.lastName = s.lastName; u.swfCode = s.swfCode;
            u.authorId = s.authorId;
            u.wishlist.addAll(s.wishlist);
            s.purchases.forEach(p -> u.purchases.put(p, now));
        }
        for (SeedComment s : seed.comments) {
            Comment c = new Comment();
            c.id = s.id; c.routeId = s.routeId; c.userId = s.userId; c.body = s.body; c.at = parseDay(s.createdAt);
            comments.put(c.id, c);
        }
        // Load every media file the seed names, so the MD5s in the JSON come from the real bytes.
        for (Route r : seed.routes) {
            r.stops.forEach(s -> { media(s.clip); media(s.image); });
            r.musics.forEach(m -> media(m.clip));
            r.sections.forEach(s -> media(s.image));
            if (r.farewellAudio != null) media(r.farewellAudio.clip);
            if (r.lostWarning != null) media(r.lostWarning.clip);
        }
        media("photo.png");
        media("avatar.png");
    }

    // ---- media ----

    /** Bytes of a media name: an uploaded file, a resource file, or "<tag>.<file>" naming a resource under a unique name. */
    byte[] media(String name) {
        if (name == null || name.contains("/") || name.contains("..")) return null;
        byte[] b = media.get(name);
        if (b != null) return b;
        try (InputStream in = Store.class.getResourceAsStream("/backend/media/" + name)) {
            if (in != null) {
                b = in.readAllBytes();
                media.put(name, b);
                md5s.put(name, md5(b));
                return b;
            }
        } catch (IOException ignored) {
        }
        int dot = name.indexOf('.');
        if (dot > 0 && dot < name.length() - 1 && name.indexOf('.', dot + 1) > 0) return media(name.substring(dot + 1));
        return null;
    }

    String md5Of(String name) {
        byte[] b = media(name);
        if (b == null) return null;
        String m = md5s.get(name);
        return m != null ? m : md5(b);
    }

    /** Absolute URL of a media file under a unique name (tag.file), so downloads never share a file name. */
    String mediaUrl(String tag, String file) {
        if (file == null) return null;
        return base + "media/" + (tag == null ? file : tag + "." + file);
    }

    String putUpload(String ext, byte[] bytes) {
        String name = "upload-" + (++nextId) + "." + ext;
        media.put(name, bytes);
        md5s.put(name, md5(bytes));
        return name;
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---- users and tokens ----

    User newUser(int id, String email, String password) {
        User u = new User();
        u.id = id > 0 ? id : ++nextId;
        u.email = email.toLowerCase(Locale.ROOT);
        u.salt = token().substring(0, 8);
        u.hash = hash(u.salt, password);
        u.swfCode = "share-" + u.id;
        users.put(u.id, u);
        return u;
    }

    static String hash(String salt, String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean checkPassword(User u, String password) {
        return password != null && u.hash.equals(hash(u.salt, password));
    }

    User userByEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) if (u.email.equals(e)) return u;
        return null;
    }

    static boolean isGuestEmail(String email) {
        return email != null && email.toLowerCase(Locale.ROOT).matches("android-guest(-[a-z0-9-]+)?@guide\\.example");
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    Session issue(User u) {
        Session s = new Session();
        s.userId = u.id; s.access = token(); s.refresh = token(); s.expires = System.currentTimeMillis() + ACCESS_TTL_MS;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        issued.put(s.access, u.id);
        return s;
    }

    void revoke(Session s) {
        byAccess.remove(s.access);
        byRefresh.remove(s.refresh);
    }

    /** The user of a bearer token, or null when it is unknown or expired. */
    User userForAccess(String access) {
        Session s = access == null ? null : byAccess.get(access);
        if (s == null || s.expires < System.currentTimeMillis()) return null;
        return users.get(s.userId);
    }

    void deleteUser(User u) {
        users.remove(u.id);
        byAccess.values().removeIf(s -> s.userId == u.id);
        byRefresh.values().removeIf(s -> s.userId == u.id);
        issued.values().removeIf(id -> id == u.id);
        deepLinks.values().removeIf(id -> id == u.id);
        ratings.values().forEach(m -> m.remove(u.id));
        // comments stay, shown as from a deleted user
    }

    void log(String kind, User u, String detail) {
        events.add(new String[]{kind, u == null ? "" : u.email, detail});
    }

    Lang lang(String code) {
        if (code == null) return null;
        for (Lang l : langs.values()) if (l.code.equalsIgnoreCase(code)) return l;
        return null;
    }

    // ---- routes: ratings, purchase ----

    int ratingCount(Route r) {
        return r.ratingCount + ratings.getOrDefault(r.id, Map.of()).size();
    }

    double ratingSum(Route r) {
        double s = r.ratingSum;
        for (int v : ratings.getOrDefault(r.id, Map.of()).values()) s += v;
        return s;
    }

    double ratingAverage(Route r) {
        int n = ratingCount(r);
        return n == 0 ? 0 : Math.round(ratingSum(r) / n * 100) / 100.0;
    }

    /** Bayesian average toward 3.5 with weight 3, used for the "rating" sort and popularity. */
    double bayes(Route r) {
        return Math.round((ratingSum(r) + 3.5 * 3) / (ratingCount(r) + 3) * 100) / 100.0;
    }

    void grant(User u, Route r, String how) {
        if (!u.purchases.containsKey(r.id)) u.purchases.put(r.id, System.currentTimeMillis());
        log("purchase", u, r.id + " " + how);
    }

    List<Route> group(String group) {
        List<Route> out = new ArrayList<>();
        for (Route r : routes.values()) if (r.group.equals(group)) out.add(r);
        return out;
    }

    Coupon coupon(String code, boolean booking) {
        if (code == null) return null;
        for (Coupon c : seed.coupons) if (c.code.equalsIgnoreCase(code.trim()) && c.booking == booking) return c;
        return null;
    }

    // ---- dates ----

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseDay(String day) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(day).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- JSON views (maps that Gson writes; null values are left out) ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    Map<String, Object> langJson(Lang l) {
        if (l == null) return null;
        int n = 0;
        for (Route r : routes.values()) if (r.lang.equals(l.code)) n++;
        return obj("id", l.id, "code", l.code, "name", l.name, "image", mediaUrl("lang-" + l.code, "photo.png"), "tours_number", n);
    }

    Map<String, Object> countryJson(Country c) {
        if (c == null) return null;
        int tours = 0;
        for (Route r : routes.values()) if (cities.containsKey(r.cityId) && cities.get(r.cityId).countryId == c.id) tours++;
        return obj("id", c.id, "name", c.name, "image", mediaUrl("country-" + c.id, "photo.png"), "total_tours", tours);
    }

    Map<String, Object> cityJson(City c, User u, String langCode, Double lat, Double lng) {
        int tours = 0;
        Lang l = lang(langCode);
        for (Route r : routes.values()) if (r.cityId == c.id) tours++;
        String inLang = l != null && c.names.containsKey(l.code) ? c.names.get(l.code) : c.name;
        return obj("id", c.id, "name", c.name, "name_in_language", inLang, "description", c.description,
                "lat", c.lat, "lng", c.lng, "image_url", mediaUrl("city-" + c.id, "photo.png"), "total_tours", tours,
                "following", u != null && u.cities.contains(c.id), "released_at", c.releasedAt,
                "distance", lat != null && lng != null ? Math.round(km(lat, lng, c.lat, c.lng) * 10) / 10.0 : null,
                "country", countryJson(countries.get(c.countryId)));
    }

    List<Map<String, Object>> bioLanguages(Author a) {
        List<Map<String, Object>> out = new ArrayList<>();
        Lang en = lang("en");
        out.add(obj("id", a.id * 100 + en.id, "language_id", String.valueOf(en.id), "code", en.code, "name", en.name, "bio", a.bio));
        a.bioLanguages.forEach((code, bio) -> {
            Lang l = lang(code);
            if (l != null) out.add(obj("id", a.id * 100 + l.id, "language_id", String.valueOf(l.id), "code", l.code, "name", l.name, "bio", bio));
        });
        return out;
    }

    /** UserProfile2 of an author/publisher; full adds routes, cities and countries. */
    Map<String, Object> authorJson(Author a, User u, boolean full) {
        List<Integer> ids = new ArrayList<>();
        List<Object> rs = new ArrayList<>(), cs = new ArrayList<>(), ks = new ArrayList<>();
        Set<Integer> cityIds = new LinkedHashSet<>(), countryIds = new LinkedHashSet<>();
        for (Route r : routes.values()) {
            if (r.authorId != a.id) continue;
            ids.add(r.id);
            cityIds.add(r.cityId);
            countryIds.add(cities.get(r.cityId).countryId);
            if (full) rs.add(tourJson(r, u, null, null));
        }
        if (full) {
            cityIds.forEach(id -> cs.add(cityJson(cities.get(id), u, null, null, null)));
            countryIds.forEach(id -> ks.add(countryJson(countries.get(id))));
        }
        return obj("id", String.valueOf(a.id), "name", a.name, "last_name", a.lastName, "bio", a.bio, "bio_languages", bioLanguages(a),
                "avatar", mediaUrl("author-" + a.id, "avatar.png"), "slug", a.slug, "instagram", a.instagram, "blog", a.blog,
                "following", u != null && u.authors.contains(a.id), "route_ids", ids, "routes", rs, "cities", cs, "countries", ks,
                "language", langJson(lang("en")));
    }

    List<Map<String, Object>> creditsJson(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Credit c : u.credits) {
            City city = c.cityId == null ? null : cities.get(c.cityId);
            out.add(obj("id", c.id, "user_id", c.userId, "city_id", c.cityId == null ? "" : String.valueOf(c.cityId),
                    "city_name", city == null ? "" : city.name, "coupon_id", c.couponId, "credits", c.credits));
        }
        return out;
    }

    /** UserProfile (the signed-in user's own profile). */
    Map<String, Object> profileJson(User u) {
        Lang l = lang(u.lang);
        return obj("id", String.valueOf(u.id), "email", u.email, "name", u.name == null ? "" : u.name,
                "last_name", u.lastName == null ? "" : u.lastName, "bio", "", "avatar", u.avatar == null ? "" : u.avatar,
                "slug", "user-" + u.id, "following", false, "route_ids", new ArrayList<>(u.purchases.keySet()),
                "routes", new ArrayList<>(), "cities", new ArrayList<>(), "countries", new ArrayList<>(),
                "language", l == null ? null : obj("id", String.valueOf(l.id), "code", l.code, "name", l.name),
                "swf_code", u.swfCode, "swf_credits", u.swfCredits, "metric", u.metric, "restrict_credit", creditsJson(u));
    }

    Map<String, Object> loginJson(User u, Session s, int logStatus) {
        return obj("access_token", s.access, "refresh_token", s.refresh, "email", u.email, "id", String.valueOf(u.id),
                "language", langJson(lang(u.lang)), "log_status", logStatus, "message", "Signed in");
    }

    Map<String, Object> clipJson(String tag, Clip c, Route r) {
        if (c == null) return null;
        String url = mediaUrl(tag + c.id, c.clip), md5 = md5Of(c.clip);
        return obj("id", String.valueOf(c.id), "title", c.title, "description", c.description == null ? "" : c.description,
                "clip", url, "clip_url", url, "clip_md_5", md5, "clip_md5", md5, "created_at", iso(parseDay(r.createdAt)), "route_id", String.valueOf(r.id));
    }

    Map<String, Object> stopJson(Route r, Stop s, int index, Stop next) {
        String img = mediaUrl("s" + s.id, s.image), clip = mediaUrl("s" + s.id, s.clip);
        List<Object> images = new ArrayList<>();
        if (s.image != null)
            images.add(obj("id", String.valueOf(s.id * 10), "url", img, "thumb_url", img, "position", 1, "image_md5", md5Of(s.image)));
        Double distNext = next == null ? null : Math.round(km(s.lat, s.lng, next.lat, next.lng) * 1000.0 * 10) / 10.0;
        Section sec = null;
        for (Section x : r.sections) if (s.section != null && x.id == s.section) sec = x;
        Transport t = transports.get(r.transport);
        return obj("id", String.valueOf(s.id), "title", s.title, "description", s.description == null ? s.title : s.description,
                "created_at", iso(parseDay(r.createdAt)), "categories", List.of(), "tags", List.of(), "index", index,
                "clip", clip, "clip_md_5", md5Of(s.clip), "directions", r.indoor ? "Follow the signs" : "Continue to the next stop",
                "walking_time", distNext == null ? 0.0 : Math.round(distNext / (t.speed * 1000 / 3600.0)),
                "walking_distance", distNext == null ? 0.0 : distNext, "gps_trigger_radius", r.indoor ? 10 : 30,
                "latitude", s.lat, "longitude", s.lng, "bearing", 0, "bearing_tolerance", 360,
                "image", img, "image_md5", md5Of(s.image), "images", images, "has_360_video", false, "has_3d_animation", false,
                "distance_next", distNext, "next_coordinates", next == null ? List.of() : List.of(List.of(s.lat, s.lng), List.of(next.lat, next.lng)),
                "street_address", s.street == null ? "" : s.street, "section_id", s.section == null ? null : String.valueOf(s.section),
                "location_type", r.indoor ? "manual" : "voice_auto", "strict_mode", false, "is_show_action_button", r.indoor,
                "indoor_tour_label", sec == null ? null : obj("id", sec.id, "name", sec.label, "label_text", sec.label, "label_colour_code", sec.colour));
    }

    /**
     * A Tour. When lat/lng are given, distance_from_user (metres) is filled. purchased, bookmarked,
     * rate_value and can_rate are computed for the user u (null = anonymous).
     */
    Map<String, Object> tourJson(Route r, User u, Double lat, Double lng) {
        City city = cities.get(r.cityId);
        Transport t = transports.get(r.transport);
        List<Object> stops = new ArrayList<>(), coords = new ArrayList<>(), musics = new ArrayList<>(), sections = new ArrayList<>();
        long bytes = 0;
        for (int i = 0; i < r.stops.size(); i++) {
            Stop s = r.stops.get(i);
            stops.add(stopJson(r, s, i, i + 1 < r.stops.size() ? r.stops.get(i + 1) : null));
            coords.add(List.of(s.lat, s.lng));
            bytes += len(s.clip) + len(s.image);
        }
        for (int i = 0; i < r.musics.size(); i++) {
            Clip m = r.musics.get(i);
            String url = mediaUrl("m" + m.id, m.clip);
            musics.add(obj("id", String.valueOf(m.id), "title", m.title, "clip", url, "clip_md_5", md5Of(m.clip), "index", i,
                    "location_type", "music", "latitude", 0.0, "longitude", 0.0, "categories", List.of(), "tags", List.of(), "images", List.of()));
            bytes += len(m.clip);
        }
        for (int i = 0; i < r.sections.size(); i++) {
            Section s = r.sections.get(i);
            int count = 0;
            for (Stop st : r.stops) if (st.section != null && st.section == s.id) count++;
            sections.add(obj("id", String.valueOf(s.id), "name", s.name, "title", s.name, "description", s.description, "directions", s.directions,
                    "duration", r.duration / Math.max(1, r.sections.size()), "image_url", mediaUrl("sec" + s.id, s.image),
                    "route_id", String.valueOf(r.id), "position", i + 1, "index", String.valueOf(i + 1),
                    "label_text", s.label, "label_colour_code", s.colour, "location_count", count));
        }
        if (r.farewellAudio != null) bytes += len(r.farewellAudio.clip);
        if (r.lostWarning != null) bytes += len(r.lostWarning.clip);
        Stop first = r.stops.isEmpty() ? null : r.stops.get(0);
        Integer mine = u == null ? null : ratings.getOrDefault(r.id, Map.of()).get(u.id);
        long created = parseDay(r.createdAt);
        return obj("id", String.valueOf(r.id), "created_at", iso(created), "title", r.title, "summary", r.summary, "description", r.description,
                "distance", r.distance, "duration", r.duration, "image", mediaUrl("r" + r.id, "photo.png"), "coordinates", coords,
                "landmarks", r.landmarks == null ? "" : r.landmarks, "route_url", base + "routes/" + r.id,
                "total_number_of_ratings", ratingCount(r), "rating_average", ratingAverage(r), "rating_total_point", ratingSum(r), "bayes_average", bayes(r),
                "latitude", first == null ? city.lat : first.lat, "longitude", first == null ? city.lng : first.lng,
                "city", cityJson(city, u, null, null, null), "author", authorJson(authors.get(r.authorId), u, false),
                "locations", stops, "sections", sections, "musics", musics,
                "transport", obj("id", t.id, "logo", t.logo, "lost_warning_sensitivity", t.lostWarningSensitivity, "name", t.name, "speed", t.speed, "zoom_level", t.zoomLevel),
                "language", langJson(lang(r.lang)), "no_play_end_tour", false, "no_play_lost_warning", r.lostWarning == null,
                "farewell_audio", clipJson("fw", r.farewellAudio, r), "lost_warning", clipJson("lw", r.lostWarning, r),
                "price_tier", obj("id", r.free() ? "0" : String.valueOf(r.id), "product_id", r.productId, "price", r.price), "price", r.price,
                "purchased", u != null && u.purchases.containsKey(r.id), "bookmarked", u != null && u.wishlist.contains(r.id),
                "rate_value", mine, "can_rate", u != null && mine == null ? 1 : 0,
                "gps_trigger_radius", r.indoor ? 10 : 30, "is_best_listening_at_home", r.indoor, "non_sequential_triggering", r.indoor,
                "show_next_location_sq", !r.indoor, "playlist_songs", "", "total_download_size", String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0),
                "start_point", r.startPoint == null ? (first == null ? "" : first.title) : r.startPoint, "best_time", r.bestTime == null ? "Any time" : r.bestTime,
                "precautions", r.precautions == null ? "" : r.precautions, "places_to_visit", r.placesToVisit == null ? "" : r.placesToVisit,
                "distance_from_user", lat != null && lng != null && first != null ? (float) (km(lat, lng, first.lat, first.lng) * 1000) : null,
                "is_featured_tour", r.featured, "indoor", r.indoor, "coming_soon", false,
                "release_date", r.createdAt, "is_no_route", r.indoor, "state", 0, "speed", t.speed);
    }

    long len(String media) {
        byte[] b = media(media);
        return b == null ? 0 : b.length;
    }

    Map<String, Object> commentJson(Comment c) {
        User u = users.get(c.userId);
        String name = c.anonymous ? "Anonymous" : u == null ? "Deleted user"
                : ((u.name == null || u.name.isEmpty()) ? u.email.replaceAll("@.*", "") : u.name + (u.lastName == null || u.lastName.isEmpty() ? "" : " " + u.lastName));
        String avatar = c.anonymous || u == null ? null : u.avatar;
        return obj("id", String.valueOf(c.id), "body", c.body, "created_at", iso(c.at), "updated_at", iso(c.at),
                "parent_id", c.parentId == null ? null : String.valueOf(c.parentId), "route_id", String.valueOf(c.routeId),
                "user", obj("id", c.anonymous || u == null ? null : String.valueOf(u.id), "name", name, "avatar", avatar, "avatar_url", avatar));
    }

    Map<String, Object> notificationJson(User u, NItem n) {
        boolean[] v = u.notifications.getOrDefault(n.id, new boolean[]{n.email, n.push});
        return obj("id", n.id, "name", n.name, "description", n.description, "email_notification_enabled", v[0],
                "push_notification_enabled", v[1], "email_editable", n.emailEditable, "push_editable", n.pushEditable);
    }
}
