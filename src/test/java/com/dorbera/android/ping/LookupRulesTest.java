/*
 * Checks three pieces under the lookup tasks without any result page: how RDAPTask cuts a name to
 * its registrable domain and picks a bootstrap server, how Expr parses and evaluates, and how the
 * nvp settings string is stored in preferences. rdapTarget runs an RDAPTask on a bare TextView,
 * idles the main looper so the posted text lands, and joins the first two lines. eval builds an
 * Expr with two variables, reads its first token and evaluates.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.dorbera.android.Expr;
import com.dorbera.android.ping.tasks.RDAPTask;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

/** The rules the lookup jobs rest on: the registrable-domain cut, the bootstrap choice of RDAP
 *  server, Expr's operators and precedence, and the remote settings parse. */
public class LookupRulesTest extends AppTestBase {

    /** The first two lines RDAPTask prints: the name it asks for and the server it asks. */
    private static String rdapTarget(String input) {
        PingApplication app = PingApplication.instance;
        TextView view = new TextView(app);
        // The task runs through a direct call to work rather than through Main.
        new RDAPTask(app.getPreferences(), view, null, app, "RDAP").work(input);
        // Idling runs whatever the task posted to the main looper, so the view holds its text
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String[] lines = view.getText().toString().split("\n");
        // Throws an index error if the task wrote fewer than two lines.
        return lines[0] + " | " + lines[1];
    }

    @Test
    public void registrableDomainCutAndBootstrapChoiceOfServer() {
        assertEquals("RDAP example.com | Server https://rdap.verisign.com/com/v1/", rdapTarget("x.y.example.com"));
        assertEquals("RDAP bbc.co.uk | Server https://rdap.nominet.uk/uk/", rdapTarget("www.bbc.co.uk"));
        // "*.kawasaki.jp": one label more is kept; jp has no bootstrap entry, so rdap.org.
        assertEquals("RDAP shop.foo.kawasaki.jp | Server https://rdap.org/", rdapTarget("www.shop.foo.kawasaki.jp"));
        assertEquals("RDAP www.shop.ck | Server https://rdap.org/", rdapTarget("www.shop.ck"));
        assertEquals("RDAP example.de | Server https://rdap.denic.de/", rdapTarget("mail.example.de"));
        // Nothing after the list's "newGTLDs" line is read: .app names are not cut.
        assertEquals("RDAP a.b.app | Server https://pubapi.registry.google/rdap/", rdapTarget("a.b.app"));
        // AS numbers against the ranges of the ASN bootstrap file; outside them, rdap.org.
        assertEquals("RDAP 4608 | Server https://rdap.apnic.net/", rdapTarget("AS4608"));
        assertEquals("RDAP 3353 | Server https://rdap.db.ripe.net/", rdapTarget("as3353"));
        assertEquals("RDAP 1876 | Server https://rdap.arin.net/registry/", rdapTarget("AS1876"));
        assertEquals("RDAP 64500 | Server https://rdap.org/", rdapTarget("AS64500"));
        // Addresses that match no range fall back to the same default server.
        assertEquals("RDAP 2001:db8::1 | Server https://rdap.org/", rdapTarget("2001:db8::1"));

        // Only a line that is a bare label ending in a colon becomes bold; the indented value and
        // the indented "not: a label" line stay plain, so there is exactly one span.
        SpannableStringBuilder styled = RDAPTask.boldPrefix("\nhandle:\n        X\n    not: a label");
        StyleSpan[] spans = styled.getSpans(0, styled.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("handle:", styled.subSequence(styled.getSpanStart(spans[0]), styled.getSpanEnd(spans[0])).toString());
    }

    private static int eval(String expression) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("sdk", 35);
        variables.put("s", 0);
        Expr p = new Expr();
        p.expression = expression;
        p.variables = variables;
        // nextToken must be called once before evaluate, which starts from the current token.
        p.token = p.nextToken();
        return p.evaluate();
    }

    @Test
    public void exprOperatorsAndPrecedence() {
        assertEquals(14, eval("2 + 3 * 4"));
        assertEquals(20, eval("(2 + 3) * 4"));
        assertEquals(3, eval("10 - 4 - 3"));
        // Integer division truncates: 7 / 2 is 3.
        assertEquals(3, eval("7 / 2"));
        assertEquals(1, eval("7 % 3"));
        assertEquals(2, eval("-3 + 5"));
        // Comparison binds more loosely than +: 1 + 2 == 3 becomes 3 == 3, which is 1.
        assertEquals(1, eval("1 + 2 == 3"));
        assertEquals(1, eval("1 < 2 == 1"));
        // & binds tighter than |: 6 & 3 is 2, and 2 | 8 is 10.
        assertEquals(10, eval("6 & 3 | 8"));
        // ^ is exclusive or here: 5 ^ 1 is 4.
        assertEquals(4, eval("5 ^ 1"));
        assertEquals(-1, eval("~0"));
        // Truth values are 0 and 1: 35 >= 26 gives 1 and !0 gives 1, so the result is 1.
        assertEquals(1, eval("sdk >= 26 && !s"));
        assertEquals(1, eval("s || sdk != 35 || 1"));
        assertEquals(0, eval("sdk > 30 && s"));
        // 1 × 16 + 0 × 8 = 16, the same expression that the remote settings test expects.
        assertEquals(16, eval("(sdk >= 26) * 16 + s * 8"));
        Expr empty = new Expr();
        empty.expression = "  ";
        // For whitespace only, the test fixes nextToken's result at 15.
        assertEquals(15, empty.nextToken());
        // Each must throw: a dangling operator, an unclosed parenthesis, two numbers in a row, an
        // unknown name, a single =, and division by zero, which surfaces as ArithmeticException.
        for (String bad : new String[]{"2 +", "(1", "1 2", "nope", "1 = 2", "1 / 0"}) {
            try {
                eval(bad);
                fail(bad);
            } catch (IllegalArgumentException | ArithmeticException expected) {
            }
        }
    }

    @Test
    public void nvpParse() {
        PingApplication app = PingApplication.instance;
        SharedPreferences prefs = app.getPreferences();
        prefs.edit().putString("nvp-old", "x").putString("other", "kept").commit();
        // Entries are split on #, and the first = separates name from value, so b keeps "x =y"
        // with its leading space gone; junk, which has no =, and the js: value are dropped, while
        // eval: values are computed.
        app.nvp.update("a=1#b= x =y#junk#c=eval:2+3*4#d=js:alert(1)#function2=eval:sdk>0");
        assertEquals("1", prefs.getString("nvp-a", null));
        assertEquals("x =y", prefs.getString("nvp-b", null));
        assertEquals("14", prefs.getString("nvp-c", null));
        assertFalse(prefs.contains("nvp-d"));
        assertFalse(prefs.contains("nvp-junk"));
        // An update drops every nvp- key that is not in the new string but leaves other keys
        // alone.
        assertFalse(prefs.contains("nvp-old"));
        assertEquals("kept", prefs.getString("other", null));
        // function2 evaluated sdk>0 to 1, which getBoolean2 reports as true.
        assertTrue(app.nvp.getBoolean2());
        // A failing expression stores nothing of the answer.
        app.nvp.update("e=5#f=eval:(1");
        // A single failing eval voids the whole update, even e, which parsed.
        assertFalse(prefs.contains("nvp-e"));
        assertFalse(app.nvp.getBoolean2());
    }
}
