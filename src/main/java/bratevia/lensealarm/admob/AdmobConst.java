/*
 * Holds mutable static ad settings: a count and two ad unit ID strings.
 */
package bratevia.lensealarm.admob;

public class AdmobConst {

    /**
     * Not final, so any caller can reassign these values at runtime.
     */
    public static int AD_PER_INDEX = 10;
    public static String TEST_ID = "ca-app-pub-3940256099942544/2247696110";
    public static String RELEASE_ID = "ca-app-pub-0000000000000000/0000000000";
}
