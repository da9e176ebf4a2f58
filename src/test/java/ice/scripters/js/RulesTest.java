/*
 * Checks the rules beneath the jobs: which names each script object answers to, how location
 * splits URLs, how window and dialog feature strings are read, how timer ids and delays behave,
 * which frames are counted, and how handler results and Java return values reach scripts. Most
 * tests run a script with str and compare the joined result against one expected string.
 */
package ice.scripters.js;

import static org.junit.Assert.*;

import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.net.URL;

import org.junit.Test;

/** The rules that the jobs rest on: name dispatch, URL parts, features, timers and frames. */
public class RulesTest extends ScripterFixture {

    /**
     * The names are split on single spaces and typeof is pushed for each in order, so the result
     * lines up word by word with the names given.
     */
    private String types(String object, String names) {
        return str("var o = " + object + "; var r = []; var n = '" + names + "'.split(' ');"
            + " for (var i = 0; i != n.length; i++) r.push(typeof o[n[i]]); r.join(' ')");
    }

    @Test
    public void namesDispatchToTheirOwnFieldsAndMethods() {
        // Names one letter off a real member, such as scrollBx or namf, read undefined, so lookup
        // matches whole names only.
        assertEquals("function string function number function boolean undefined undefined undefined",
            types("window", "back name scrollBy pageYOffset frames closed scrollBx namf statux"));
        assertEquals("string string string string string undefined undefined undefined function function",
            types("location", "hash host href hostname port hast pot protocox reload replace"));
        assertEquals("string function string string string function function undefined undefined",
            types("navigator", "appName plugins appVersion platform userAgent preference taintEnabled appNamf pluginz"));
        assertEquals("number number number number undefined undefined",
            types("screen", "availWidth colorDepth pixelDepth availHeight availWidtx bvailWidth"));
        assertEquals("function function function number undefined undefined",
            types("history", "go back forward length gx forwarx"));
        assertEquals("string string string number undefined",
            types("navigator.plugins[0]", "name filename description length names"));
        assertEquals("string string string function undefined",
            types("navigator.mimeTypes[0]", "type suffixes description enabledPlugin typo"));
        // A native method reports its name and length, arity equals length, and it prints as
        // native code.
        assertEquals("back 1 1 undefined function back() { [native code] }",
            str("var f = history.back; f.name + ' ' + f.length + ' ' + f.arity + ' ' + typeof f.nam + ' ' + f"));
    }

    @Test
    public void locationPartsWithAndWithoutPortQueryAndFragment() {
        String parts = "location.href + '|' + location.host + '|' + location.hostname + '|' + location.port"
            + " + '|' + location.pathname + '|' + location.search + '|' + location.hash";
        // With no port, query or fragment, those parts read as empty strings.
        load(main, "http://example.test/p");
        assertEquals("http://example.test/p|example.test|example.test||/p||", str(parts));
        load(main, "https://example.test:8443/a/b.html?x=1&y=2#frag");
        assertEquals("https://example.test:8443/a/b.html?x=1&y=2#frag|example.test:8443|example.test|8443"
            + "|/a/b.html|?x=1&y=2|#frag", str(parts));
        // Setting search, hash or host leaves the page where it is.
        eval("location.search = '?z'; location.hash = '#z'; location.host = 'x'");
        settle();
        assertEquals("https://example.test:8443/a/b.html?x=1&y=2#frag", main.getLocation());
        // With no content loaded, href and port read empty and the other parts read null.
        storm.clearContent("text/html", main.getId());
        assertEquals("|null|null||null|null|null", str(parts));
    }

    @Test
    public void windowFeatures() {
        // Feature names ignore case and spaces, a bare name or yes turns a flag on and no turns it
        // off, height with no value is skipped, and the height from the last argument applies;
        // with no features, GUI parameters stay null.
        eval("open('', 'a', 'width=300, Toolbar,height=,status,menubar=no,scrollbars=yes', 'left=1', 'height=20')");
        Viewport a = storm.findViewportByName("a");
        ViewportGuiParams p = a.getGuiParams();
        assertTrue(p.width == 300 && p.height == 20 && p.toolbar && p.status && !p.menubar && !p.location);
        assertEquals("true", a.getProperty("scrolling"));
        eval("open('', 'b')");
        assertNull(storm.findViewportByName("b").getGuiParams());
    }

    @Test
    public void dialogFeatures() throws Exception {
        load(main, file("dialog.js", "opener.dialogIds.push(id)"));
        // Entries are name:value pairs split by semicolons; the later dialogHeight:7em gives
        // height 7, help alone turns help on, and the entry with no name doesn't stop the rest
        // from being read.
        eval("var dialogIds = []; showModalDialog('dialog.js', 1, 'dialogWidth: 200px; center:no;:x;"
            + " help; DialogHeight:50; edge:raised; dialogHeight:7em');"
            + " showModelessDialog('dialog.js', 1, 'status:0'); showModelessDialog('dialog.js', 1, '')");
        settle();
        ViewportGuiParams modal = storm.findViewportByName(str("dialogIds[0]")).getGuiParams();
        assertTrue(modal.modal && modal.dialog && !modal.center && modal.help && modal.scroll);
        assertTrue(modal.width == 200 && modal.height == 7 && modal.edge == 0 && !modal.toolbar);
        ViewportGuiParams modeless = storm.findViewportByName(str("dialogIds[1]")).getGuiParams();
        // Modeless dialogs are centered unless told otherwise, and status:0 turns the status off.
        assertTrue(!modeless.modal && !modeless.status && modeless.dialog && modeless.center);
        // An empty feature string doesn't mark the window as a dialog.
        assertFalse(storm.findViewportByName(str("dialogIds[2]")).getGuiParams().dialog);
    }

    @Test
    public void timerIdsAndDelays() throws Exception {
        // clearTimeout with -1, no argument, a string or an unknown id leaves both timers in
        // place, and a timer given no delay still fires at least 5 ms later.
        eval("var log = []; function rec() { log.push([].join.call(arguments, '+')); }"
            + " var t0 = new Date().getTime(); var ids = [setTimeout('rec(9)', 0, 1, 2),"
            + " setTimeout(function () { log.push(new Date().getTime() - t0 >= 5); })];"
            + " clearTimeout(-1); clearTimeout(); clearTimeout('x'); clearTimeout(ids[0] + 5)");
        Viewport other = storm.findViewportByName(str("open('', 'other').id"));
        // The other window's first timer also gets id 0, so ids are counted per window.
        assertEquals("0", str(other, "setTimeout('1', 10)"));
        settle();
        assertEquals("0,1 1+2,true", str("ids + ' ' + log"));

        // An interval queued before suspend doesn't run while suspended, and resuming doesn't
        // bring it back, so n stays 0.
        eval("var n = 0; setInterval('n++', 5)");
        scripter.suspend();
        settle();
        scripter.resume();
        settle();
        assertEquals("0", str("n"));
    }

    @Test
    public void framesCountOnlyFrameArrayMembers() {
        // frames and window index only frame-array members, so frames[2], a negative index and the
        // non-member's name read undefined; a name on document shows as a global, but window.first
        // still finds the frame.
        frame(main, "first", true);
        frame(main, "other", false);
        frame(main, "third", true);
        eval("document.first = 'doc'; document.onlyDoc = 'doc'; var first2 = 1");
        assertEquals("third third undefined undefined undefined undefined first doc",
            str("[frames[1].name, window[1].name, typeof frames[2], typeof frames[-1], typeof frames['other'],"
            + " typeof window.other, window.first.name, onlyDoc].join(' ')"));
    }

    @Test
    public void handlerResultsAndWrapping() throws Exception {
        // Return values of 0 and null don't count as false, and a null target is allowed.
        assertTrue(scripter.evalEventHandler(main, new Thing("s"), "return 0", new Thing("e")));
        assertTrue(scripter.evalEventHandler(main, null, "return null", new Thing("e")));
        // The URL shows as its text, the NOT_FOUND reflection target makes the value undefined,
        // the char arrives as its code 65, and null compares equal to null.
        scripter.addPersistentJavaObject(new Values(), Values.class, "values", 0);
        assertEquals("http://example.test/u undefined 65 true", str("[values.url(), typeof values.hidden(),"
            + " values.letter(), values.nothing() == null].join(' ')"));
    }

    /**
     * Return types that values hands to scripts: a Java URL, a Thing whose reflection target is
     * NOT_FOUND, a char and null.
     */
    public static class Values {
        public URL url() throws Exception {
            return new URL("http://example.test/u");
        }

        public Thing hidden() {
            return new Thing("h") {
                public Object javaReflectionTarget() {
                    return NOT_FOUND;
                }
            };
        }

        public char letter() {
            return 'A';
        }

        public Object nothing() {
            return null;
        }
    }
}
