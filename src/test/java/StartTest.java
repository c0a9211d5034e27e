/*
 * Runs the start sequence into the menu, then checks that the reported state is 1 and that Strings
 * counts at least two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startGoesFromSplashThroughIntroLanguageAndSoundPromptToTheMenu() {
        Phone.start();
        Phone.menu();
        assertEquals(1, Phone.state());
        assertTrue(Strings.count() >= 2);
    }
}
