/*
 * Robolectric tests walk the generated R class by reflection to check the packaged resources. They
 * check that each field names its own resource and loads as its kind, and that each values array
 * matches its entries array. They also check that every layout inflates under the app theme, that
 * every declared id appears in some inflated view, and that the manifest entries and XML
 * configuration files are well formed. The helper startOf moves a parser onto the first element,
 * and collectIds gathers the ids of a whole view tree.
 */
package net.lanmerel.dictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Namespace of android: attributes, used to read each preference's title reference.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void everyFieldResolvesToItsResourceAndLoadsAsItsKind() throws Exception {
        for (Class<?> kind : R.class.getDeclaredClasses()) {
            String type = kind.getSimpleName();
            for (Field field : kind.getFields()) {
                int id = field.getInt(null);
                // Generated style fields have underscores where the resource has dots, so every
                // underscore is turned back into a dot, e.g. Theme_Dictate becomes Theme.Dictate.
                String name = type.equals("style") ? field.getName().replace('_', '.') : field.getName();
                assertEquals("net.lanmerel.dictate:" + type + "/" + name, res.getResourceName(id));
                // Kinds not listed, such as id, only get the name check above.
                switch (type) {
                    case "string" -> assertTrue(name, res.getString(id).length() > 0);
                    case "array" -> assertTrue(name, res.getStringArray(id).length > 0);
                    // getColor throws if the id does not load as a color; the value itself is not
                    // checked.
                    case "color" -> res.getColor(id, null);
                    case "drawable", "mipmap" -> assertNotNull(name, res.getDrawable(id, null));
                    case "raw" -> {
                        try (InputStream in = res.openRawResource(id)) {
                            // A first read of -1 means the raw file is empty.
                            assertNotEquals(name, -1, in.read());
                        }
                    }
                    case "layout", "xml" -> assertEquals(name, XmlPullParser.START_TAG, startOf(res.getXml(id)));
                    // Applying the style throws if it or its parent cannot be resolved.
                    case "style" -> res.newTheme().applyStyle(id, true);
                    default -> { }
                }
            }
        }
    }

    @Test
    public void everyValuesArrayHasOneValuePerEntry() throws Exception {
        for (Field field : R.array.class.getFields()) {
            String name = field.getName();
            if (!name.endsWith("_values")) continue;
            // For example, mode_values gives the base mode, which is looked up as array mode and
            // then as mode_entries.
            String base = name.substring(0, name.length() - "_values".length());
            int entries = res.getIdentifier(base, "array", app.getPackageName());
            if (entries == 0) entries = res.getIdentifier(base + "_entries", "array", app.getPackageName());
            // getIdentifier returns 0 when neither name exists.
            assertNotEquals(name, 0, entries);
            assertEquals(name, res.getStringArray(entries).length, res.getStringArray(field.getInt(null)).length);
        }
    }

    @Test
    public void everyLayoutInflatesAndEveryIdIsAViewInOne() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_Dictate));
        // Ids are pooled across all layouts, so each id only needs to appear in one of them.
        Set<Integer> found = new HashSet<>();
        for (Field field : R.layout.class.getFields()) {
            // Inflating with no parent still builds the full tree, which is enough to read ids.
            View root = inflater.inflate(field.getInt(null), null);
            collectIds(root, found);
            String name = field.getName();
            if (name.startsWith("activity_")) {
                int own = res.getIdentifier(name, "id", app.getPackageName());
                // An activity_x layout's root must carry id activity_x when that id exists, and
                // dictate_keyboard_view otherwise.
                assertEquals(name, own != 0 ? own : R.id.dictate_keyboard_view, root.getId());
            }
        }
        for (Field field : R.id.class.getFields()) {
            assertTrue(field.getName(), found.contains(field.getInt(null)));
        }
    }

    @Test
    public void installedAppHasItsLabelThemeAndIcon() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals("Dictate", info.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.style.Theme_Dictate, info.theme);
        assertEquals(R.mipmap.ic_launcher, info.icon);
    }

    @Test
    public void inputMethodAndPreferenceScreenOpenOnTheirRootsWithResolvingTitles() throws Exception {
        XmlResourceParser method = res.getXml(R.xml.method);
        startOf(method);
        assertEquals("input-method", method.getName());
        XmlResourceParser prefs = res.getXml(R.xml.fragment_preferences);
        startOf(prefs);
        assertEquals("PreferenceScreen", prefs.getName());
        int titles = 0;
        // The loop starts after the root, which startOf already consumed. A child with no title
        // yields 0, and getString(0) throws.
        for (int event = prefs.next(); event != XmlPullParser.END_DOCUMENT; event = prefs.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            int title = prefs.getAttributeResourceValue(ANDROID, "title", 0);
            assertTrue(prefs.getName(), res.getString(title).length() > 0);
            titles++;
        }
        // Without this check, a screen with no children would pass.
        assertTrue(titles > 0);
    }

    /**
     * Returns START_TAG with the parser left on the first element, so getName reads the root, or
     * END_DOCUMENT if there is none.
     */
    private static int startOf(XmlResourceParser parser) throws Exception {
        int event = parser.next();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next();
        return event;
    }

    /**
     * Walks the tree depth first and adds every view's id, including unset ones.
     */
    private static void collectIds(View view, Set<Integer> ids) {
        ids.add(view.getId());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collectIds(group.getChildAt(i), ids);
        }
    }
}
