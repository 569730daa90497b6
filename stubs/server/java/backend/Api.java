/*
 * Stand-in for the app's own REST backend, which can't be had: the endpoint table and handlers of
 * the replacement server. Paths are relative to /api/v2/ (or /api/), one entry per method + path
 * of AppApiV2Endpoint, with the body and query keys the app's AppService sends.
 * Errors are {"error": "<text>", "error_code": "<slug>"} with a 4xx status.
 */
package backend;

import backend.BackendServer.Access;
import backend.BackendServer.ApiError;
import backend.BackendServer.Entry;
import backend.BackendServer.Handler;
import backend.BackendServer.Req;
import backend.Store.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;

import static backend.Store.obj;

final class Api {

    static final int DEFAULT_PER_PAGE = 20;
    static final String[] LANGUAGE_KEYS = {"en", "de", "fr", "nl", "es", "xh", "ar-001", "pt-PT", "ru-RU", "zh-CN"};
    static final String[] TRANSPORT_KEYS = {"Walk", "Cycle", "Drive", "Boat Ride", "Train Trip", "Run", "Indoor", "Other"};

    final Store s;
    final List<Entry> entries = new ArrayList<>();

    Api(Store store) {
        this.s = store;
        // sessions and accounts
        on("POST", "sessions", Access.OPEN, this::signIn);
        // Every social sign-in is refused with 403, so only the email, guest and token logins work
        // here, whereas the app's backend signs users in through these providers.
        on("POST", "sessions/(apple|google|facebook)", Access.OPEN, r -> {
            throw new ApiError(403, "social_login_unavailable", "Signing in with " + r.arg(0) + " is not available on this server");
        });
        on("DELETE", "sessions", Access.OPEN, this::signOut);
        on("POST", "registrations", Access.OPEN, this::signUp);
        on("POST", "passwords", Access.OPEN, this::resetPassword);
        on("POST", "users/token", Access.OPEN, this::tokenLogin);
        on("POST", "users/refresh_token", Access.OPEN, this::refresh);
        on("GET", "android_app_version", Access.OPEN, r -> obj("success", s.minAppVersion));
        on("PATCH", "users/update_profile", Access.USER, this::updateProfile);
        on("DELETE", "users/deactivate", Access.USER, this::deactivate);
        on("GET", "users/swf_on_sign_up/([^/]+)", Access.USER, this::promoCode);
        on("GET", "users/([^/]+)", Access.USER, r -> s.profileJson(self(r)));
        on("PATCH", "users/([^/]+)", Access.USER, this::patchUser);
        on("GET", "email_create_link", Access.USER, this::emailLink);
        on("POST", "user_locations/(update|download|purchase)", Access.USER, this::userLocation);
        on("GET", "tour_credits", Access.USER, r -> s.profileJson(r.user()));
        on("GET", "notifications", Access.USER, this::notifications);
        on("PATCH", "notifications/(\\d+)", Access.USER, this::patchNotification);
        on("GET", "newsletter_subscriber/status", Access.USER, r -> newsletterStatus(r.user()));
        on("POST", "newsletter_subscriber/subscribe", Access.USER, this::subscribe);
        // catalogue
        on("GET", "languages", Access.OPEN, this::languages);
        on("GET", "cities", Access.ANY, this::cities);
        on("GET", "cities/nearest", Access.ANY, this::nearestCities);
        on("GET", "countries/nearest", Access.ANY, this::nearestCountries);
        on("POST", "cities/(\\d+)/follow", Access.USER, r -> follow(r, true, true));
        on("DELETE", "cities/(\\d+)/follow", Access.USER, r -> follow(r, true, false));
        on("POST", "authors/(\\d+)/follow", Access.USER, r -> follow(r, false, true));
        on("DELETE", "authors/(\\d+)/follow", Access.USER, r -> follow(r, false, false));
        on("GET", "banners", Access.ANY, this::banners);
        on("GET", "advert_cards", Access.ANY, this::adverts);
        on("GET", "search/routes/autocomplete_data", Access.ANY, this::autocomplete);
        on("GET", "authors", Access.ANY, this::authors);
        on("GET", "authors/(\\d+)", Access.ANY, r -> s.authorJson(author(r.arg(0)), r.user, true));
        on("GET", "publishers/(\\d+)", Access.ANY, r -> s.authorJson(author(r.arg(0)), r.user, true));
        on("GET", "publishers/(\\d+)/basic_info", Access.ANY, r -> s.authorJson(author(r.arg(0)), r.user, false));
        // routes
        on("GET", "routes", Access.ANY, this::routes);
        on("GET", "routes/wishlist", Access.USER, r -> listRoutes(r, routesOf(r.user().wishlist), false));
        on("GET", "routes/popular", Access.ANY, r -> top(r, Comparator.comparing((Route x) -> !x.featured).thenComparing(x -> -s.bayes(x))));
        on("GET", "routes/top_listens", Access.ANY, r -> top(r, Comparator.comparing((Route x) -> -x.listens)));
        on("GET", "routes/(\\d+)", Access.ANY, r -> s.tourJson(route(r.arg(0)), r.user, num(r.q("lat")), num(r.q("lng"))));
        on("PATCH", "routes/(\\d+)/bookmark", Access.USER, this::bookmark);
        on("POST", "route_purchase_start/(\\d+)", Access.USER, this::routeStart);
        on("POST", "activity_logs", Access.USER, this::activity);
        on("GET", "routes/(\\d+)/comments", Access.ANY, this::comments);
        on("POST", "routes/(\\d+)/comments", Access.USER, r -> postComment(r, null));
        on("POST", "routes/(\\d+)/comments/(\\d+)/reply", Access.USER, r -> postComment(r, r.arg(1)));
        on("POST", "routes/(\\d+)/ratings", Access.USER, this::rate);
        on("GET", "feedbacks", Access.ANY, this::feedbackForm);
        on("POST", "feedbacks", Access.USER, this::postFeedback);
        on("POST", "feedbacks/comment", Access.USER, this::feedbackComment);
        // commerce
        on("POST", "purchases", Access.USER, this::purchase);
        on("GET", "purchases", Access.USER, this::purchases);
        on("GET", "purchases/coupon_check/([^/]+)", Access.USER, this::couponCheck);
        on("POST", "purchases/swf_credit_usage", Access.USER, this::swfCreditUsage);
        on("POST", "purchases/restrict_credit_usage", Access.USER, this::restrictCreditUsage);
        on("POST", "payment_states/decline", Access.USER, this::decline);
    }

    private void on(String method, String regex, Access access, Handler h) {
        entries.add(new Entry(method, regex, access, h));
    }

    // ---- helpers ----

    static Map<String, Object> ok(String message) {
        return obj("message", message, "success", message);
    }

    static ApiError bad(String code, String message) {
        return new ApiError(422, code, message);
    }

    static Double num(String v) {
        try {
            return v == null || v.isBlank() ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Integer integer(String v) {
        Double d = num(v);
        return d == null ? null : d.intValue();
    }

    static boolean yes(String v) {
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    static boolean validEmail(String e) {
        return e != null && e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** A list parameter: ["en","de"], [1,2], en,de or a single value. */
    static List<String> list(String v) {
        List<String> out = new ArrayList<>();
        if (v == null) return out;
        String t = v.trim();
        if (t.startsWith("[")) t = t.substring(1);
        if (t.endsWith("]")) t = t.substring(0, t.length() - 1);
        for (String p : t.split(",")) {
            String x = p.trim().replace("\"", "").replace("'", "").trim();
            if (!x.isEmpty() && !x.equalsIgnoreCase("all") && !x.equalsIgnoreCase("null")) out.add(x);
        }
        return out;
    }

    Route route(String id) {
        Integer i = integer(id);
        Route r = i == null ? null : s.routes.get(i);
        if (r == null) throw new ApiError(404, "route_not_found", "No tour with id " + id);
        return r;
    }

    Author author(String id) {
        Integer i = integer(id);
        Author a = i == null ? null : s.authors.get(i);
        if (a == null) throw new ApiError(404, "author_not_found", "No author with id " + id);
        return a;
    }

    List<Route> routesOf(Collection<Integer> ids) {
        List<Route> out = new ArrayList<>();
        for (Integer id : ids) if (s.routes.containsKey(id)) out.add(s.routes.get(id));
        return out;
    }

    /** users/{id}: only the bearer's own id (or "me"). */
    User self(Req r) {
        User u = r.user();
        if (!r.arg(0).equals(String.valueOf(u.id)) && !r.arg(0).equals("me"))
            throw new ApiError(403, "forbidden", "You can only see your own profile");
        return u;
    }

    // ---- sessions and accounts ----

    Object signIn(Req r) {
        String email = r.str("email"), password = r.str("password");
        if (email == null || email.isBlank()) throw bad("email_blank", "Please enter your email address");
        User u = s.userByEmail(email);
        int status = 1;
        if (Store.isGuestEmail(email) && Store.GUEST_PASSWORD.equals(password)) {
            if (u == null) {
                u = s.newUser(0, email, password);
                u.guest = true;
                u.name = "Guest";
                String code = email.toLowerCase(Locale.ROOT).replaceAll("^android-guest-?|@.*$", "");
                Lang l = s.lang(code.isEmpty() ? "en" : code);
                if (l != null) u.lang = l.code;
                status = 0;
            }
        } else if (u == null || !s.checkPassword(u, password)) {
            throw bad("invalid_credentials", "Invalid email or password");
        }
        Lang l = s.lang(r.str("language_code"));
        if (l != null) u.lang = l.code;
        if (r.str("device_token") != null) u.deviceToken = r.str("device_token");
        return s.loginJson(u, s.issue(u), status);
    }

    Object signUp(Req r) {
        String email = r.str("email"), password = r.str("password");
        if (!validEmail(email) || Store.isGuestEmail(email)) throw bad("email_invalid", "Please enter a valid email address");
        if (password == null || password.length() < 6) throw bad("password_too_short", "The password must have at least 6 characters");
        if (s.userByEmail(email) != null) throw bad("email_taken", "An account with this email already exists");
        User u = s.newUser(0, email.trim(), password);
        u.name = r.str("name") == null ? "" : r.str("name");
        u.lastName = r.str("last_name") == null ? "" : r.str("last_name");
        String lid = r.str("language_id");
        Lang l = lid == null ? null : integer(lid) != null ? s.langs.get(integer(lid)) : s.lang(lid);
        if (l == null) l = s.lang(r.str("language_code"));
        if (l != null) u.lang = l.code;
        u.deviceToken = r.str("device_token");
        return s.loginJson(u, s.issue(u), 0);
    }

    Object signOut(Req r) {
        Session sess = r.bearer == null ? null : s.byAccess.get(r.bearer);
        if (sess != null) s.revoke(sess);
        return ok("Signed out");
    }

    Object resetPassword(Req r) {
        User u = s.userByEmail(r.str("email"));
        if (u == null || u.guest) throw new ApiError(404, "email_not_found", "No account with this email address");
        // No email leaves this handler: it only records a password_reset log entry with a new
        // token and then answers that instructions were sent, where the app's backend mails the
        // user.
        s.log("password_reset", u, s.token());
        return ok("We sent you an email with instructions to reset your password");
    }

    Object tokenLogin(Req r) {
        String deep = r.str("deep_link_token"), auth = r.str("authentication_token");
        if (deep != null && !deep.isBlank()) {
            Integer id = s.deepLinks.remove(deep.trim());
            User u = id == null ? null : s.users.get(id);
            if (u == null) throw bad("invalid_token", "This link is invalid or was already used");
            return s.loginJson(u, s.issue(u), 1);
        }
        if (auth == null || auth.indexOf(':') <= 0) throw bad("invalid_token", "authentication_token must be <email>:<token>");
        String email = auth.substring(0, auth.indexOf(':')), tok = auth.substring(auth.indexOf(':') + 1);
        User u = s.userByEmail(email);
        if (Store.isGuestEmail(email) && !tok.isBlank()) {
            int status = 1;
            if (u == null) {
                u = s.newUser(0, email, Store.GUEST_PASSWORD);
                u.guest = true;
                u.name = "Guest";
                status = 0;
            }
            return s.loginJson(u, s.issue(u), status);
        }
        if (u == null || !Integer.valueOf(u.id).equals(s.issued.get(tok))) throw bad("invalid_token", "The token cannot be migrated");
        return s.loginJson(u, s.issue(u), 1);
    }

    Object refresh(Req r) {
        String rt = r.str("refresh_token");
        Session old = rt == null ? null : s.byRefresh.get(rt);
        User u = old == null ? null : s.users.get(old.userId);
        if (u == null) throw bad("invalid_refresh_token", "The refresh token is invalid");
        s.revoke(old);
        s.log("token_refresh", u, "");
        return s.loginJson(u, s.issue(u), 1);
    }

    Object patchUser(Req r) {
        User u = self(r);
        String metric = r.str("metric"), code = r.str("language_code");
        if (metric != null && !metric.isEmpty()) {
            metric = metric.trim().toLowerCase(Locale.ROOT);
            if (!metric.equals("km") && !metric.equals("miles")) throw bad("metric_invalid", "metric must be km or miles");
            u.metric = metric;
        }
        if (code != null && !code.isEmpty()) {
            Lang l = s.lang(code);
            if (l == null) throw bad("language_invalid", "Unknown language " + code);
            u.lang = l.code;
        }
        return s.profileJson(u);
    }

    Object updateProfile(Req r) {
        User u = r.user();
        if (r.contentType.startsWith("multipart/")) {
            Map<String, Object[]> parts = BackendServer.multipart(r);
            if (parts.containsKey("name")) u.name = new String((byte[]) parts.get("name")[1], StandardCharsets.UTF_8).trim();
            if (parts.containsKey("last_name")) u.lastName = new String((byte[]) parts.get("last_name")[1], StandardCharsets.UTF_8).trim();
            Object[] av = parts.get("avatar");
            if (av != null && ((byte[]) av[1]).length > 0) {
                String fn = av[0] == null ? "avatar.jpg" : (String) av[0];
                String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") : "jpg";
                u.avatar = s.mediaUrl(null, s.putUpload(ext.isEmpty() ? "jpg" : ext, (byte[]) av[1]));
            }
        } else {
            if (r.str("name") != null) u.name = r.str("name");
            if (r.str("last_name") != null) u.lastName = r.str("last_name");
        }
        return s.profileJson(u);
    }

    Object deactivate(Req r) {
        s.deleteUser(r.user());
        return ok("Your account has been deleted");
    }

    Object emailLink(Req r) {
        User u = r.user();
        String t = s.token();
        s.deepLinks.put(t, u.id);
        // The link is not mailed here: the token is only put in deepLinks, which tokenLogin
        // empties of it on its first use, and logged, while the reply says a link went to the
        // user's address.
        s.log("email_link", u, t);
        return ok("We sent a link to " + u.email);
    }

    Object userLocation(Req r) {
        User u = r.user();
        String kind = r.arg(0);
        if (kind.equals("update")) {
            if (r.str("device_token") != null) u.deviceToken = r.str("device_token");
            Double lat = num(r.str("last_login_lat")), lng = num(r.str("last_login_lng"));
            if (lat != null && lng != null) { u.lastLat = lat; u.lastLng = lng; }
            s.log("location_update", u, lat + "," + lng);
        } else {
            route(r.str("route_id"));
            s.log("location_" + kind, u, r.str("route_id") + " " + r.str(kind + "_lat") + "," + r.str(kind + "_lng") + " " + r.str("distance"));
        }
        return s.profileJson(u);
    }

    Object notifications(Req r) {
        User u = r.user();
        List<Object> groups = new ArrayList<>();
        for (NGroup g : s.seed.notificationGroups) {
            List<Object> items = new ArrayList<>();
            for (NItem n : g.items) items.add(s.notificationJson(u, n));
            groups.add(obj("group_name", g.name, "group_icon", g.icon == null ? null : s.mediaUrl("group", g.icon), "notifications", items));
        }
        return obj("data", groups);
    }

    Object patchNotification(Req r) {
        User u = r.user();
        int id = Integer.parseInt(r.arg(0));
        for (NGroup g : s.seed.notificationGroups)
            for (NItem n : g.items) {
                if (n.id != id) continue;
                boolean[] v = u.notifications.getOrDefault(id, new boolean[]{n.email, n.push}).clone();
                String e = r.str("email_notification_enabled"), p = r.str("push_notification_enabled");
                if (e != null && yes(e) != v[0]) {
                    if (!n.emailEditable) throw bad("not_editable", "Email notifications of this kind can't be changed");
                    v[0] = yes(e);
                }
                if (p != null && yes(p) != v[1]) {
                    if (!n.pushEditable) throw bad("not_editable", "Push notifications of this kind can't be changed");
                    v[1] = yes(p);
                }
                u.notifications.put(id, v);
                return s.notificationJson(u, n);
            }
        throw new ApiError(404, "notification_not_found", "No notification setting " + id);
    }

    Object newsletterStatus(User u) {
        return obj("email", u.newsletter != null ? u.newsletter : u.email, "status", u.newsletter != null ? "subscribed" : "unsubscribed");
    }

    Object subscribe(Req r) {
        User u = r.user();
        JsonElement sub = r.json().get("newsletter_subscriber");
        String email = sub != null && sub.isJsonObject() && sub.getAsJsonObject().has("email") && !sub.getAsJsonObject().get("email").isJsonNull()
                ? sub.getAsJsonObject().get("email").getAsString() : r.str("email");
        if (!validEmail(email)) throw bad("email_invalid", "Please enter a valid email address");
        u.newsletter = email.trim();
        s.log("newsletter", u, u.newsletter);
        return newsletterStatus(u);
    }

    Object promoCode(Req r) {
        User u = r.user();
        String code = r.arg(0).trim();
        User owner = null;
        for (User x : s.users.values()) if (x.swfCode != null && x.swfCode.equalsIgnoreCase(code)) owner = x;
        if (owner == null) throw new ApiError(404, "code_not_exist", "This code does not exist");
        if (owner == u) throw bad("own_code", "You can't use your own code");
        if (u.swfRedeemed) throw bad("code_already_used", "You already used a friend's code");
        u.swfRedeemed = true;
        u.swfCredits++;
        owner.swfCredits++;
        return ok("You received a free tour credit");
    }

    // ---- catalogue ----

    Object languages(Req r) {
        List<Object> out = new ArrayList<>();
        s.langs.values().forEach(l -> out.add(s.langJson(l)));
        return obj("languages", out, "total_count", out.size());
    }

    Object cities(Req r) {
        Integer country = integer(r.q("q[country_id_eq]"));
        boolean popular = yes(r.q("q[is_popular_eq]"));
        String lang = r.q("language_code");
        List<Object> out = new ArrayList<>();
        List<City> list = new ArrayList<>(s.cities.values());
        list.sort(Comparator.comparing(c -> c.name));
        for (City c : list) {
            if (country != null && c.countryId != country) continue;
            if (popular && !c.popular) continue;
            out.add(s.cityJson(c, r.user, lang, null, null));
        }
        Country k = country == null ? null : s.countries.get(country);
        return obj("cities", out, "country_name", k == null ? "" : k.name, "total_count", out.size());
    }

    /** page is 1-based; limit defaults to 10. */
    static <T> List<T> page(List<T> all, String page, String perPage, int defaultSize) {
        Integer p = integer(page), n = integer(perPage);
        int size = n == null || n <= 0 ? defaultSize : Math.min(n, 200);
        int from = Math.max(0, ((p == null || p < 1 ? 1 : p) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    Object nearestCities(Req r) {
        Double lat = num(r.q("lat")), lng = num(r.q("lng"));
        List<City> list = new ArrayList<>(s.cities.values());
        if (lat != null && lng != null) list.sort(Comparator.comparingDouble(c -> Store.km(lat, lng, c.lat, c.lng)));
        List<Object> out = new ArrayList<>();
        for (City c : page(list, r.q("page"), r.q("limit"), 10)) out.add(s.cityJson(c, r.user, null, lat, lng));
        String country = list.isEmpty() ? "" : s.countries.get(list.get(0).countryId).name;
        return obj("cities", out, "country_name", country, "total_count", list.size());
    }

    Object nearestCountries(Req r) {
        Double lat = num(r.q("lat")), lng = num(r.q("lng"));
        List<Country> list = new ArrayList<>(s.countries.values());
        if (lat != null && lng != null) list.sort(Comparator.comparingDouble(c -> Store.km(lat, lng, c.lat, c.lng)));
        List<Object> out = new ArrayList<>();
        for (Country c : page(list, r.q("page"), r.q("limit"), 10)) out.add(s.countryJson(c));
        return obj("countries", out, "total_count", list.size());
    }

    Object follow(Req r, boolean city, boolean on) {
        User u = r.user();
        int id = Integer.parseInt(r.arg(0));
        if (city && !s.cities.containsKey(id)) throw new ApiError(404, "city_not_found", "No city with id " + id);
        if (!city) author(r.arg(0));
        Set<Integer> set = city ? u.cities : u.authors;
        if (on) set.add(id); else set.remove(id);
        return ok(on ? "You are now following" : "You are no longer following");
    }

    Object banners(Req r) {
        List<Object> out = new ArrayList<>();
        for (Banner b : s.seed.banners) {
            String url = s.mediaUrl("banner" + b.id, b.image);
            out.add(obj("id", String.valueOf(b.id), "title", b.title, "description", b.description, "image_url", url, "image_app_url", url,
                    "image_low_quality_url", url, "link_text", b.linkText, "link_url", b.linkUrl, "position", b.position));
        }
        return obj("banners", out);
    }

    Object adverts(Req r) {
        List<Object> out = new ArrayList<>();
        String at = Store.iso(Store.parseDay("2023-01-01"));
        for (Advert a : s.seed.advertCards)
            out.add(obj("id", a.id, "created_at", at, "updated_at", at, "position", a.position, "ad_type", a.adType, "is_display", a.isDisplay, "name", a.name));
        return obj("advert_cards", out);
    }

    Object autocomplete(Req r) {
        List<Object> out = new ArrayList<>();
        for (City c : s.cities.values())
            out.add(obj("name", c.name, "value", c.name, "type", "City", "city_id", String.valueOf(c.id), "country_id", String.valueOf(c.countryId),
                    "image", s.mediaUrl("city-" + c.id, "photo.png")));
        for (Country c : s.countries.values())
            out.add(obj("name", c.name, "value", c.name, "type", "Country", "country_id", String.valueOf(c.id), "image", s.mediaUrl("country-" + c.id, "photo.png")));
        for (Route t : s.routes.values())
            out.add(obj("name", t.title, "value", t.title, "type", "Route", "route_id", String.valueOf(t.id), "city_id", String.valueOf(t.cityId),
                    "image", s.mediaUrl("r" + t.id, "photo.png")));
        return obj("data", out);
    }

    Object authors(Req r) {
        List<Author> all = new ArrayList<>(s.authors.values());
        Integer start = integer(r.q("start")), limit = integer(r.q("limit"));
        int from = Math.max(0, start == null ? 0 : start), n = limit == null || limit <= 0 ? 20 : limit;
        List<Object> out = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + n); i++) out.add(s.authorJson(all.get(i), r.user, false));
        return obj("authors", out, "total_count", all.size());
    }

    // ---- routes ----

    Object routes(Req r) {
        if (yes(r.q("library"))) {
            User u = r.user();
            List<Integer> ids = new ArrayList<>();
            for (Route x : s.routes.values()) {
                if (yes(r.q("created_by_me"))) {                  // the tours of the user's author record
                    if (u.authorId != null && u.authorId == x.authorId) ids.add(x.id);
                    continue;
                }
                boolean owned = u.purchases.containsKey(x.id), wished = u.wishlist.contains(x.id);
                if (!owned && !wished) continue;
                if (yes(r.q("owned")) && !owned) continue;
                if (yes(r.q("wishlisted")) && !wished) continue;
                ids.add(x.id);
            }
            return listRoutes(r, routesOf(ids), true);
        }
        return listRoutes(r, new ArrayList<>(s.routes.values()), true);
    }

    /**
     * StatsResponse over pool with the app's filters (search_route, city_id, languages, transports,
     * lat/lng/radius/unit, ignore_route_ids), sort (rating, distance, relevance) and, when paged,
     * page/per_page (default 20; limit is ignored). total_languages counts ignore the language filter,
     * total_transports the transport filter.
     */
    Object listRoutes(Req r, List<Route> pool, boolean paged) {
        User u = r.user;
        String search = r.q("search_route");
        String q = search == null ? null : search.trim().toLowerCase(Locale.ROOT);
        Integer city = integer(r.q("city_id"));
        List<String> langs = list(r.q("languages")), modes = list(r.q("transports"));
        Set<Integer> ignore = new HashSet<>();
        for (String x : list(r.q("ignore_route_ids"))) if (integer(x) != null) ignore.add(integer(x));
        Double lat = num(r.q("lat")), lng = num(r.q("lng")), radius = num(r.q("radius"));
        double factor = "miles".equalsIgnoreCase(r.q("unit")) ? 1.609344 : 1.0;

        Predicate<Route> base = x -> {
            if (ignore.contains(x.id)) return false;
            if (city != null && x.cityId != city) return false;
            if (q != null && !q.isEmpty() && relevance(x, q) == 0) return false;
            if (lat != null && lng != null && radius != null && radius > 0) {
                Stop f = x.stops.isEmpty() ? null : x.stops.get(0);
                City c = s.cities.get(x.cityId);
                if (Store.km(lat, lng, f == null ? c.lat : f.lat, f == null ? c.lng : f.lng) > radius * factor) return false;
            }
            return true;
        };
        Predicate<Route> langOk = x -> langs.isEmpty() || langs.stream().anyMatch(l -> l.equalsIgnoreCase(x.lang));
        Predicate<Route> modeOk = x -> modes.isEmpty() || modes.stream().anyMatch(m -> m.equalsIgnoreCase(x.transport));

        Map<String, Object> totalLangs = new LinkedHashMap<>(), totalModes = new LinkedHashMap<>();
        for (String k : LANGUAGE_KEYS) totalLangs.put(k, 0);
        s.langs.values().forEach(l -> totalLangs.putIfAbsent(l.code, 0));
        for (String k : TRANSPORT_KEYS) totalModes.put(k, 0);
        List<Route> result = new ArrayList<>();
        for (Route x : pool) {
            if (!base.test(x)) continue;
            if (modeOk.test(x)) totalLangs.merge(x.lang, 1, (a, b) -> (Integer) a + (Integer) b);
            if (langOk.test(x)) totalModes.merge(totalModes.containsKey(x.transport) ? x.transport : "Other", 1, (a, b) -> (Integer) a + (Integer) b);
            if (langOk.test(x) && modeOk.test(x)) result.add(x);
        }
        String sort = r.q("sort");
        Comparator<Route> byRating = Comparator.comparingDouble(x -> -s.bayes(x));
        if ("rating".equals(sort)) result.sort(byRating);
        else if ("distance".equals(sort) && lat != null && lng != null)
            result.sort(Comparator.comparingDouble(x -> x.stops.isEmpty() ? 1e9 : Store.km(lat, lng, x.stops.get(0).lat, x.stops.get(0).lng)));
        else if (q != null && !q.isEmpty()) result.sort(Comparator.comparingInt((Route x) -> -relevance(x, q)).thenComparing(byRating));
        else if ("relevance".equals(sort)) result.sort(Comparator.comparing((Route x) -> !x.featured).thenComparing(byRating));

        List<Route> shown = paged ? page(result, r.q("page"), r.q("per_page"), DEFAULT_PER_PAGE) : result;
        List<Object> out = new ArrayList<>();
        for (Route x : shown) out.add(s.tourJson(x, u, lat, lng));
        // A text search also answers the countries and cities whose names hold the words (the search screen's groups).
        List<Object> cities = new ArrayList<>(), countries = new ArrayList<>();
        if (q != null && !q.isEmpty()) {
            for (City c : s.cities.values()) if (c.name.toLowerCase(Locale.ROOT).contains(q)) {
                Map<String, Object> j = s.cityJson(c, u, null, lat, lng);
                j.put("image", j.get("image_url"));
                cities.add(j);
            }
            for (Country c : s.countries.values()) if (c.name.toLowerCase(Locale.ROOT).contains(q)) countries.add(s.countryJson(c));
        }
        return obj("routes", out, "total_count", result.size(), "total_languages", totalLangs, "total_transports", totalModes,
                "cities", cities, "countries", countries);
    }

    int relevance(Route x, String q) {
        int score = 0;
        if (x.title.toLowerCase(Locale.ROOT).contains(q)) score += 4;
        if (s.cities.get(x.cityId).name.toLowerCase(Locale.ROOT).contains(q)) score += 3;
        if (s.countries.get(s.cities.get(x.cityId).countryId).name.toLowerCase(Locale.ROOT).contains(q)) score += 2;
        if (x.summary.toLowerCase(Locale.ROOT).contains(q) || x.description.toLowerCase(Locale.ROOT).contains(q)) score += 1;
        Author a = s.authors.get(x.authorId);
        if ((a.name + " " + a.lastName).toLowerCase(Locale.ROOT).contains(q)) score += 1;
        for (Stop st : x.stops) if (st.title.toLowerCase(Locale.ROOT).contains(q)) { score += 1; break; }
        return score;
    }

    Object top(Req r, Comparator<Route> order) {
        List<Route> all = new ArrayList<>(s.routes.values());
        all.sort(order);
        Integer limit = integer(r.q("limit"));
        List<Route> shown = all.subList(0, Math.min(all.size(), limit == null || limit <= 0 ? 10 : limit));
        List<Object> out = new ArrayList<>();
        for (Route x : shown) out.add(s.tourJson(x, r.user, null, null));
        return obj("routes", out, "total_count", out.size(), "cities", new ArrayList<>(), "countries", new ArrayList<>());
    }

    Object bookmark(Req r) {
        User u = r.user();
        Route x = route(r.arg(0));
        boolean now = !u.wishlist.remove(x.id);
        if (now) u.wishlist.add(x.id);
        return ok(now ? "Added to your wishlist" : "Removed from your wishlist");
    }

    Object routeStart(Req r) {
        User u = r.user();
        Route x = route(r.arg(0));
        x.listens++;
        s.log("route_start", u, x.id + " " + r.str("state"));
        return ok("Tour started");
    }

    Object activity(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        s.log("activity", u, x.id + " " + r.str("sound_bite_id"));
        return ok("Logged");
    }

    Object comments(Req r) {
        Route x = route(r.arg(0));
        List<Object> out = new ArrayList<>();
        for (Comment c : s.comments.values()) if (c.routeId == x.id) out.add(s.commentJson(c));
        return obj("comments", out, "total_count", out.size());
    }

    Object postComment(Req r, String parent) {
        User u = r.user();
        Route x = route(r.arg(0));
        String body = r.str("body");
        if (body == null || body.isBlank()) throw bad("body_blank", "Please write a comment");
        Comment c = new Comment();
        if (parent != null) {
            Comment p = s.comments.get(Integer.parseInt(parent));
            if (p == null || p.routeId != x.id) throw new ApiError(404, "comment_not_found", "No comment " + parent + " on this tour");
            c.parentId = p.id;
        }
        c.id = ++s.nextId;
        c.routeId = x.id;
        c.userId = u.id;
        c.body = body.trim();
        c.anonymous = yes(r.str("anonymous"));
        c.at = System.currentTimeMillis();
        s.comments.put(c.id, c);
        return ok(parent == null ? "Thank you, your comment has been posted" : "Thank you, your reply has been posted");
    }

    Object rate(Req r) {
        User u = r.user();
        Route x = route(r.arg(0));
        Double score = num(r.str("score"));
        String dim = r.str("dimension");
        if (dim != null && !dim.equals("rating")) throw bad("dimension_invalid", "Unknown rating dimension " + dim);
        if (score == null || score < 1 || score > 5) throw bad("score_invalid", "The score must be between 1 and 5");
        s.ratings.computeIfAbsent(x.id, k -> new HashMap<>()).put(u.id, (int) Math.round(score));
        return ok("Thank you for rating this tour");
    }

    Object feedbackForm(Req r) {
        if (r.q("route_id") != null) route(r.q("route_id"));
        List<Object> out = new ArrayList<>();
        for (Feedback f : s.seed.feedbacks) out.add(obj("id", f.id, "title", f.title, "name", f.title, "description", f.title));
        return obj("feedback_description", s.seed.feedbackDescription, "feedback_comment_description", s.seed.feedbackCommentDescription, "feedbacks", out);
    }

    Object postFeedback(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        List<Integer> ids = new ArrayList<>();
        JsonElement e = r.json().get("feedback_ids");
        if (e != null && e.isJsonArray()) for (JsonElement i : (JsonArray) e) ids.add(i.getAsInt());
        else if (e != null && !e.isJsonNull()) for (String i : list(e.getAsString())) ids.add(integer(i));
        for (Integer id : ids)
            if (id == null || s.seed.feedbacks.stream().noneMatch(f -> f.id == id)) throw bad("feedback_invalid", "Unknown feedback option " + id);
        s.log("feedback", u, x.id + " " + ids);
        return ok("Thank you for your feedback");
    }

    Object feedbackComment(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        String body = r.str("body");
        if (body == null || body.isBlank()) throw bad("body_blank", "Please write something");
        s.log("feedback_comment", u, x.id + " " + body.trim());
        return ok("Thank you for your feedback");
    }

    // ---- commerce ----

    Object purchase(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        if (u.purchases.containsKey(x.id)) return ok("You already own this tour");
        if (x.free()) {
            s.grant(u, x, "free");
            return ok("Enjoy your tour");
        }
        // A paid tour can never be bought here: without receipt_data the request fails with
        // receipt_missing, and any receipt is refused unchecked as receipt_unverifiable, whereas
        // the app's backend grants the tour once the store confirms the receipt.
        String receipt = r.str("receipt_data");
        if (receipt == null || receipt.isBlank()) throw bad("receipt_missing", "A store receipt is needed for this tour");
        throw bad("receipt_unverifiable", "The store receipt could not be verified");
    }

    Object purchases(Req r) {
        User u = r.user();
        List<Integer> ids = new ArrayList<>(u.purchases.keySet());
        Collections.reverse(ids);                               // newest first
        Integer days = integer(r.q("days_ago"));
        if (days != null) {
            long since = System.currentTimeMillis() - days * 86_400_000L;
            ids.removeIf(id -> u.purchases.get(id) < since);
        }
        return listRoutes(r, routesOf(ids), false);
    }

    Object couponCheck(Req r) {
        User u = r.user();
        String code = r.arg(0).trim().toLowerCase(Locale.ROOT);
        boolean booking = yes(r.q("is_booking_reference"));
        Coupon c = s.coupon(code, booking);
        if (c == null) throw new ApiError(404, "code_not_exist", booking ? "This booking reference does not exist" : "This code does not exist");
        if (c.group == null) {                                   // a code that grants tour credits
            if (u.coupons.contains(c.id)) throw bad("code_already_used", "You already used this code");
            Credit cr = new Credit();
            cr.id = ++s.nextId; cr.userId = u.id; cr.couponId = c.id; cr.credits = c.credits; cr.cityId = c.cityId;
            u.credits.add(cr);
            u.coupons.add(c.id);
            String where = c.cityId == null ? "any city" : s.cities.get(c.cityId).name;
            return obj("route_languages", new ArrayList<>(), "restrict_credit", s.creditsJson(u), "coupon_type", c.type,
                    "success", "You received " + c.credits + " tour credit" + (c.credits == 1 ? "" : "s") + " for " + where,
                    "message", "Code accepted");
        }
        List<Route> versions = s.group(c.group);
        Route chosen = null;
        String rid = r.q("route_id");
        if (rid != null) {
            for (Route x : versions) if (String.valueOf(x.id).equals(rid.trim())) chosen = x;
            if (chosen == null) throw bad("route_not_in_code", "This code is not valid for tour " + rid);
        } else {
            for (Route x : versions) if (chosen == null && x.lang.equals(u.lang)) chosen = x;
            if (chosen == null) chosen = versions.get(0);
        }
        if (rid != null || versions.size() == 1) {               // the language version is settled: redeem
            s.grant(u, chosen, (booking ? "booking " : "coupon ") + code);
            u.coupons.add(c.id);
        }
        List<Object> langs = new ArrayList<>();
        for (Route x : versions) {
            Lang l = s.lang(x.lang);
            langs.add(obj("id", String.valueOf(x.id), "code", l.code, "name", l.name, "image", s.mediaUrl("lang-" + l.code, "photo.png"), "tours_number", 1));
        }
        return obj("route", s.tourJson(chosen, u, null, null), "route_languages", langs, "restrict_credit", new ArrayList<>(),
                "coupon_type", c.type, "success", "Code accepted: " + chosen.title, "message", "Code accepted");
    }

    Object swfCreditUsage(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        if (u.purchases.containsKey(x.id)) return ok("You already own this tour");
        if (u.swfCredits < 1) throw bad("no_credits", "You have no free tour credits");
        u.swfCredits--;
        s.grant(u, x, "swf_credit");
        return ok("Enjoy your free tour");
    }

    Object restrictCreditUsage(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        Integer id = integer(r.str("restrict_credit_id"));
        Credit cr = null;
        for (Credit c : u.credits) if (id != null && c.id == id) cr = c;
        if (cr == null) throw new ApiError(404, "credit_not_found", "No such tour credit");
        if (u.purchases.containsKey(x.id)) return ok("You already own this tour");
        if (cr.credits < 1) throw bad("no_credits", "This tour credit is used up");
        if (cr.cityId != null && cr.cityId != x.cityId) throw bad("credit_city_mismatch", "This tour credit is only valid in " + s.cities.get(cr.cityId).name);
        cr.credits--;
        s.grant(u, x, "restrict_credit " + cr.id);
        return ok("Enjoy your tour");
    }

    Object decline(Req r) {
        User u = r.user();
        Route x = route(r.str("route_id"));
        s.log("payment_decline", u, x.id + " " + r.str("device"));
        return ok("Payment state recorded");
    }
}
