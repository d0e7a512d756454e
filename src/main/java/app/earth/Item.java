/*
 * Parses a content JSON document into Item records and a Book that holds them with the row order,
 * listing groups and per-language words. Book.load reads the asset into a string, and the Book
 * constructor builds every Item, Group and Sub. Callers then ask the Book for filtered,
 * collator-sorted item lists. Item accessors read per-language objects kept in the retained JSON,
 * and story joins the rows through Book.sentence frames with the facts, so both types use the same
 * language codes as JSON keys.
 */
package app.earth;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One item as a record: identity + art, its fields in every language ("name", … plus "facts"), and
 *  its group/subgroup. Content is read from assets/items.json; this class models the shape. */
final class Item {
    final String id;
    final String group;
    /**
     * An empty sub matches only when the subgroup filter is also "", because filter compares it
     * with equals.
     */
    final String sub;
    final boolean extinct;
    final String art;
    final String artPage;
    final String emoji;
    final String wiki;
    /**
     * Kept whole so per-language fields are looked up on demand, and any language object in the
     * record is readable without its own field.
     */
    private final JSONObject data;   // the whole record, including the per-language objects

    /**
     * id, group, emoji and wiki are read with getString, so a record lacking any of them throws
     * JSONException and the whole Book fails to build; the other fields fall back to "" or false.
     */
    private Item(JSONObject o) throws JSONException {
        id = o.getString("id");
        group = o.getString("group");
        sub = o.optString("sub", "");
        extinct = o.optBoolean("extinct", false);
        art = o.optString("art", "");
        artPage = o.optString("artpage", "");
        emoji = o.getString("emoji");
        wiki = o.getString("wiki");
        data = o;
    }

    /** This item's field in a language. Missing → "". */
    String get(String lang, String key) {
        // Two-level lookup, e.g. get("en", "name") reads the "name" key of the "en" object; a
        // missing language object or key yields "".
        JSONObject l = data.optJSONObject(lang);
        return l == null ? "" : l.optString(key, "");
    }

    /** Display name in the given language. */
    String name(String lang) { return get(lang, "name"); }

    /** The fields this item actually HAS in a language, in the book's fixed row order. */
    List<String> rows(Book b, String lang) {
        List<String> out = new ArrayList<>();
        // Iterates the book's rowKeys, not the item's own keys, so the order comes from the book
        // and unlisted keys are never shown; a value of "" counts as absent.
        for (String k : b.rowKeys) if (!get(lang, k).isEmpty()) out.add(k);
        return out;
    }

    /** The freeform facts paragraphs, in display order. */
    List<String> facts(String lang) {
        List<String> out = new ArrayList<>();
        JSONObject l = data.optJSONObject(lang);
        JSONArray a = l == null ? null : l.optJSONArray("facts");
        // A missing language or "facts" array means zero iterations and an empty list.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** The whole entry as prose sentences in a language: the name, one sentence per row (past tense
     *  for extinct items), then the facts. */
    List<String> story(Book b, String lang) {
        List<String> out = new ArrayList<>();
        // The name line is added even when the name is missing, giving just ".".
        out.add(name(lang) + ".");
        // extinct is passed as the tense flag, so extinct items get the "_past" frame wherever the
        // language defines one.
        for (String row : rows(b, lang)) out.add(b.sentence(lang, row, get(lang, row), extinct));
        out.addAll(facts(lang));
        return out;
    }

    /** The whole content book: row order, groups, words and every item's record, loaded from
     *  assets/items.json and filtered/sorted per language. */
    static final class Book {
        /** A subgroup; an item's flat `sub` field refers to its id. */
        static final class Sub {
            final String id;
            private final JSONObject o;
            /**
             * Only id is required; the other keys are names keyed by language code.
             */
            Sub(JSONObject o) throws JSONException { this.o = o; id = o.getString("id"); }
            /**
             * Falls back to the id when the language has no name.
             */
            String name(String lang) { return o.optString(lang, id); }
        }

        /** A listing group with its subgroups. */
        static final class Group {
            final String id;
            final String emoji;
            final List<Sub> subs = new ArrayList<>();
            private final JSONObject o;   // names per language
            Group(JSONObject o) throws JSONException {
                this.o = o; id = o.getString("id"); emoji = o.optString("emoji", "");
                JSONArray a = o.optJSONArray("subs");
                // A group without a "subs" array simply has no subgroups.
                for (int i = 0; a != null && i < a.length(); i++) subs.add(new Sub(a.getJSONObject(i)));
            }
            String name(String lang) { return o.optString(lang, id); }
        }

        final List<Item> animals = new ArrayList<>();
        final List<String> rowKeys = new ArrayList<>();   // knowledge fields, in display order
        final List<Group> groups = new ArrayList<>();     // nested listing (groups → subs)
        private final JSONObject words;       // words and sentence frames, per language

        /**
         * "words", "rows" and "items" are required and throw JSONException when absent, while
         * "groups" is optional. Items keep file order, which decides ties when sorting later.
         */
        Book(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            words = o.getJSONObject("words");
            JSONArray rk = o.getJSONArray("rows");
            for (int i = 0; i < rk.length(); i++) rowKeys.add(rk.getString(i));
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) animals.add(new Item(a.getJSONObject(i)));
            JSONArray gs = o.optJSONArray("groups");
            for (int i = 0; gs != null && i < gs.length(); i++) groups.add(new Group(gs.getJSONObject(i)));
        }

        static Book load(Context c) throws IOException, JSONException {
            try (InputStream in = c.getAssets().open("items.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The whole asset is buffered and decoded once as UTF-8, so a multi-byte character
                // split across two 8192-byte reads stays intact.
                return new Book(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }

        /** A word from the book in a language; "" when that language lacks it. */
        String word(String lang, String key) {
            JSONObject l = words.optJSONObject(lang);
            return l == null ? "" : l.optString(key, "");
        }

        /** Tense-aware word: with past=true the "key_past" form when that language has one,
         *  otherwise the plain word. */
        String word(String lang, String key, boolean past) {
            // e.g. word(lang, "say_size", true) tries "say_size_past" first, and an empty result,
            // missing or defined as "", falls back to "say_size".
            if (past) { String p = word(lang, key + "_past");
                        if (!p.isEmpty()) return p; }
            return word(lang, key);
        }

        /** One entry row as a full sentence in a language: the book's "say_" frame for the row (past
         *  tense when asked) with "{x}" replaced by the value. */
        String sentence(String lang, String key, String value, boolean past) {
            // Every "{x}" is replaced; a missing frame gives "" whatever the value.
            return word(lang, "say_" + key, past).replace("{x}", value);
        }

        /** Lowercase + strip diacritics so search is case- and diacritic-insensitive. */
        static String fold(String s) {
            // e.g. "Élan" lowercases to "élan", NFD splits é into e plus a combining accent, and
            // removing marks leaves "elan"; queries and names share this fold so they compare
            // alike.
            return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        }

        /** Group id → its node in the listing, or null if unknown. */
        Group groupById(String id) {
            // Linear scan returning the first group with that id.
            for (Group g : groups) if (g.id.equals(id)) return g;
            return null;
        }

        /** Items of one group ("" for all), narrowed by a free-text query. */
        List<Item> group(String g, String lang, String query) { return filter(g, "", lang, query); }

        /** Items narrowed by group, subgroup (either may be "" for all) and free text matched against
         *  the sv, en and ru names; sorted by name in the given language. */
        List<Item> filter(String g, String sub, String lang, String query) {
            // A null or blank query folds to "", which turns text matching off.
            String q = fold(query == null ? "" : query.trim());
            List<Item> out = new ArrayList<>();
            for (Item a : animals) {
                if (!g.isEmpty() && !a.group.equals(g)) continue;
                if (!sub.isEmpty() && !a.sub.equals(sub)) continue;
                // Substring match on folded names in three fixed languages regardless of lang, so
                // a query typed in any of them finds the item.
                if (!q.isEmpty() && !fold(a.name("sv")).contains(q) && !fold(a.name("en")).contains(q)
                        && !fold(a.name("ru")).contains(q)) continue;
                out.add(a);
            }
            // A collator for lang gives locale-aware alphabetical order instead of raw character
            // order.
            Collator order = Collator.getInstance(new Locale(lang));
            // Collections.sort is stable, so items with equal collated names keep their file
            // order.
            Collections.sort(out, (x, y) -> order.compare(x.name(lang), y.name(lang)));
            return out;
        }
    }
}
