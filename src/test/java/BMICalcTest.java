/*
 * Runs BMICalc end to end inside MicroEmulator's headless host. launch starts the MIDlet and polls
 * until a new BMICalc with its own Display appears, and started passes the splash with a key
 * press. Each test then sends commands, keys and pointer events through the host's DisplayAccess.
 * shows polls the current Displayable, so every step waits for the screen it expects before it
 * acts. Results, fields and pages are read from BMICalc's own fields, and savedUnits reads the
 * "unitType" record store that the MIDlet writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * BMICalc as a phone user runs it, in MicroEmulator headless: the host starts the MIDlet, and each
 * step is a key, pointer or command event handed in the way the emulator's window hands it.
 */
public class BMICalcTest {

    /** Starts BMICalc as the host does and returns the new MIDlet. */
    private static BMICalc launch(String rms) throws InterruptedException {
        // Records the MIDlet that is current before the launch, so the loop can tell the new
        // instance from one left behind by an earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "BMICalc",
                "--propertiesjad", "BMICalc.jad"});
        // 1000 tries at 10 ms each give about ten seconds before the launch counts as failed.
        for (int i = 0; i < 1000; i++) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            // waits for BMICalc's own Display, so that the test does not make a second one
            if (now != before && now instanceof BMICalc && ((BMICalc) now).display != null) {
                return (BMICalc) now;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("BMICalc did not start");
    }

    /** Launches BMICalc and passes the splash with a key press; returns it on its main form. */
    private static BMICalc started(String rms) throws InterruptedException {
        BMICalc m = launch(rms);
        // The loading form comes first, so the test waits until the splash is current; a key sent
        // earlier would reach the wrong screen.
        shows(m, d -> d instanceof SplashScreen);
        host(m).keyPressed(Canvas.KEY_NUM5);
        shows(m, m.mainForm);
        return m;
    }

    /**
     * The DisplayAccess is the entry the emulator's window uses for key, pointer and command
     * events, so the tests' events take the same path.
     */
    private static DisplayAccess host(BMICalc m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    /**
     * Polls up to 1000 times at 10 ms and returns the first current screen that matches, so
     * callers can cast and inspect it; on timeout the message names what is shown instead.
     */
    private static Displayable shows(BMICalc m, Predicate<Displayable> expected)
            throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d != null && expected.test(d)) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("shown instead: " + Display.getDisplay(m).getCurrent());
    }

    private static void shows(BMICalc m, Displayable expected) throws InterruptedException {
        shows(m, d -> d == expected);
    }

    /** Selects the command on the screen shown, as the emulator's soft keys do. */
    private static void press(BMICalc m, Command c) {
        // The command goes to whatever screen is current, so callers first wait with shows for the
        // screen that owns it.
        host(m).commandAction(c, Display.getDisplay(m).getCurrent());
    }

    /** Setting, choice, OK. */
    private static void chooseUnits(BMICalc m, String units) throws InterruptedException {
        press(m, m.settingCommand);
        shows(m, m.settingForm);
        ((ChoiceGroup) m.settingForm.get(0)).setSelectedIndex(units.equals("European") ? 0 : 1, true);
        press(m, m.okCommand);
        shows(m, m.mainForm);
    }

    /**
     * Expects exactly one record whose first byte is the units code: the tests below expect 1
     * after choosing European and 2 for American.
     */
    private static byte savedUnits() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("unitType", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1)[0];
        } finally {
            // Closing in finally releases the store even when the count assertion fails, so the
            // next open still works.
            rs.closeRecordStore();
        }
    }

    /** Enters the values in the main form's fields, presses OK and returns BMI and remark. */
    private static String bmi(BMICalc m, String... values) throws InterruptedException {
        shows(m, m.mainForm);
        // Values fill fields by position: the American form takes weight, feet and inches (154, 5,
        // 9), the European form weight and height in cm (70, 175).
        for (int i = 0; i < values.length; i++) {
            ((TextField) m.mainForm.get(i)).setString(values[i]);
        }
        press(m, m.okCommand);
        shows(m, m.resultForm);
        // The BMI text is compared with its leading space, as in " 22.85"; only the remark is
        // trimmed.
        return m.bmiSI.getText() + "|" + m.bmiRemarkSI.getText().trim();
    }

    /** Opens a page with its command, reads its text and goes Back to the main form. */
    private static String page(BMICalc m, Command c, Form page) throws InterruptedException {
        press(m, c);
        shows(m, page);
        String text = ((StringItem) page.get(0)).getText();
        press(m, m.backCommand);
        shows(m, m.mainForm);
        return text;
    }

    @Test
    public void launchGoesFromLoadingFormThroughSplashToMainForm() throws Exception {
        // The latch keeps the loading thread paused partway through, so the test can read the
        // loading form before it moves on.
        CountDownLatch loaded = new CountDownLatch(1);
        PrintStream out = System.out;
        // holds the loading thread once it has written the new install's record
        System.setOut(new PrintStream(out, true) {
            public void println(String s) {
                super.println(s);
                if (s.startsWith("a new record was added")) {
                    try {
                        loaded.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        try {
            BMICalc m = launch("memory");
            // The loading form is found by its title, since the test holds no reference to it.
            Form loading = (Form) shows(m, d -> "Please wait...".equals(d.getTitle()));
            assertEquals("Loading", loading.get(0).getLabel());
            // While the loading thread is held, the gauge stands at 3.
            assertEquals(3, ((Gauge) loading.get(0)).getValue());
            // Releases the loading thread so loading can finish and the splash can follow.
            loaded.countDown();

            SplashScreen splash = (SplashScreen) shows(m, d -> d instanceof SplashScreen);
            // Paints the splash into an off-screen image of the same size and samples its centre
            // pixel.
            Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
            splash.paint(screen.getGraphics());
            int[] centre = new int[1];
            screen.getRGB(centre, 0, 1, splash.getWidth() / 2, splash.getHeight() / 2, 1, 1);
            // Masks off the alpha byte so only the colour counts: the centre must be white.
            assertEquals(0xFFFFFF, centre[0] & 0xFFFFFF);

            shows(m, m.mainFormAmerican);
            // Once loading has gone on, the same gauge reads 8.
            assertEquals(8, ((Gauge) loading.get(0)).getValue());
        } finally {
            // Restores the console and counts down again even after a failure, so a held loading
            // thread is never left blocked.
            System.setOut(out);
            loaded.countDown();
        }
    }

    @Test
    public void splashHandsOverOnKeyOnPointerAndAfterThreeSeconds() throws Exception {
        // The first of three launches leaves the splash by a key, the second by a pointer press,
        // and the third waits for its timer.
        started("memory"); // on a key press

        BMICalc m = launch("memory");
        shows(m, d -> d instanceof SplashScreen);
        host(m).pointerPressed(10, 10);
        shows(m, m.mainForm);

        m = launch("memory");
        shows(m, d -> d instanceof SplashScreen);
        long shown = System.currentTimeMillis();
        shows(m, m.mainForm);
        long waited = System.currentTimeMillis() - shown;
        // The window from 2500 to 5000 ms allows for polling and start-up delay around a
        // three-second timer.
        assertTrue("handed over after " + waited + " ms", waited > 2500 && waited < 5000);
    }

    @Test
    public void unitsOfANewInstallAreAmericanAndALaterLaunchReadsTheSavedUnits() throws Exception {
        // File-backed stores live under user.home/.microemulator. They are deleted deepest first
        // (reverse order), so each directory is already empty when it is removed, which makes this
        // launch a new install.
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.exists()) {
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())
                    .forEach(File::delete);
        }
        BMICalc m = started("file");
        assertSame(m.mainFormAmerican, m.mainForm);
        // A new install opens the American form and writes units code 2.
        assertEquals(2, savedUnits());
        chooseUnits(m, "European");

        // A second launch on the same file store reads code 1 and opens the European form.
        m = started("file");
        assertSame(m.mainFormEuropean, m.mainForm);
        assertEquals(1, savedUnits());
    }

    @Test
    public void settingSwitchesUnitsClearsFieldsAndSavesTheChoice() throws Exception {
        BMICalc m = started("memory");
        m.weightTfAmerican.setString("154");
        chooseUnits(m, "European");
        assertSame(m.mainFormEuropean, m.mainForm);
        assertEquals(1, savedUnits());
        m.weightTfEuropean.setString("70");

        chooseUnits(m, "American");
        assertSame(m.mainFormAmerican, m.mainForm);
        // The weight typed before switching away is gone when the American form returns.
        assertEquals("", m.weightTfAmerican.getString());
        assertEquals(2, savedUnits());
    }

    @Test
    public void bmiInAmericanUnitsWithTheRemarkOfEachBand() throws Exception {
        BMICalc m = started("memory");
        // 154 lb at 5 ft 9 in gives the same 22.85 as 70 kg at 175 cm in the European test.
        assertEquals(" 22.85|A healthy BMI for adults is between 18.5 and 24.9.",
                bmi(m, "154", "5", "9"));
        press(m, m.backCommand);
        assertEquals(" 14.69|You are underweight!", bmi(m, "100", "5", "9"));
        press(m, m.backCommand);
        assertEquals(" 28.08|You are overweight!", bmi(m, "190", "5", "9"));
        press(m, m.backCommand);
        // 29.93 is still overweight, while 36.89 is obese.
        assertEquals(" 29.93|You are overweight!", bmi(m, "157", "5", "1"));
        press(m, m.backCommand);
        assertEquals(" 36.89|You are obese!", bmi(m, "250", "5", "9"));
    }

    @Test
    public void bmiInEuropeanUnitsWithTheRemarkOfEachBand() throws Exception {
        BMICalc m = started("memory");
        chooseUnits(m, "European");
        // 70 / 1.75² = 22.857 is shown as 22.85, so the display truncates to two decimals.
        assertEquals(" 22.85|A healthy BMI for adults is between 18.5 and 24.9.",
                bmi(m, "70", "175"));
        press(m, m.backCommand);
        assertEquals(" 16.00|You are underweight!", bmi(m, "64", "200"));
        press(m, m.backCommand);
        // 80 / 1.79² = 24.968 is shown as 24.96 (rounding would give 24.97), and it still counts
        // as healthy although it is above 24.9.
        assertEquals(" 24.96|A healthy BMI for adults is between 18.5 and 24.9.",
                bmi(m, "80", "179"));
        press(m, m.backCommand);
        assertEquals(" 26.12|You are overweight!", bmi(m, "80", "175"));
        press(m, m.backCommand);
        assertEquals(" 32.65|You are obese!", bmi(m, "100", "175"));
    }

    @Test
    public void wrongInputShowsTheErrorUntilDismissedThenTheMainForm() throws Exception {
        BMICalc m = started("memory");
        // Only the weight is filled, so the empty feet and inches fields trigger the alert.
        m.weightTfAmerican.setString("154");
        press(m, m.okCommand);
        Alert alert = (Alert) shows(m, d -> d instanceof Alert);
        assertEquals("You should provide real positive values before proceeding!",
                alert.getString());
        // A FOREVER timeout means the alert stays until it is dismissed, which the test does
        // through the host with DISMISS_COMMAND.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        host(m).commandAction(Alert.DISMISS_COMMAND, alert);
        shows(m, m.mainFormAmerican);

        chooseUnits(m, "European");
        // A zero weight is rejected like an empty field.
        m.weightTfEuropean.setString("0");
        m.heightTfEuropean.setString("175");
        press(m, m.okCommand);
        // The same Alert instance is shown again.
        shows(m, alert);
        host(m).commandAction(Alert.DISMISS_COMMAND, alert);
        shows(m, m.mainFormEuropean);
    }

    @Test
    public void resultBackShowsTheMainForm() throws Exception {
        BMICalc m = started("memory");
        bmi(m, "154", "5", "9");
        press(m, m.backCommand);
        shows(m, m.mainForm);
    }

    @Test
    public void helpShowsTheHelpTextAndBackTheMainForm() throws Exception {
        BMICalc m = started("memory");
        assertTrue(page(m, m.helpCommand, m.helpForm)
                .startsWith("This application calculates your Body Mass Index (BMI)."));
    }

    @Test
    public void aboutShowsTheSuiteDescriptorAndBackTheMainForm() throws Exception {
        BMICalc m = started("memory");
        String about = page(m, m.aboutCommand, m.aboutForm);
        assertTrue(about, about.startsWith("BMICalc, version 1.0\n"));
        assertTrue(about, about.contains("Developed by Sample Works Corp.\n"));
    }

    @Test
    public void resumeAfterPauseShowsTheScreenThatWasCurrent() throws Exception {
        BMICalc m = started("memory");
        press(m, m.helpCommand);
        shows(m, m.helpForm);
        // Pauses through MIDletAccess as the host does; another screen then takes the display, and
        // on startApp BMICalc must restore the help form that was current before the pause.
        MIDletBridge.getMIDletAccess(m).pauseApp();
        Form elsewhere = new Form("another application");
        Display.getDisplay(m).setCurrent(elsewhere);
        shows(m, elsewhere);
        MIDletBridge.getMIDletAccess(m).startApp();
        shows(m, m.helpForm);
    }

    @Test
    public void exitMIDletTellsTheHostAndReleasesReferences() throws Exception {
        BMICalc m = started("memory");
        // Called directly, as the MIDlet itself would call it. Afterwards the host no longer
        // reports this MIDlet as current, and its display, form and current-screen fields are
        // null.
        m.exitMIDlet();
        assertTrue(MIDletBridge.getCurrentMIDlet() != m);
        assertNull(m.display);
        assertNull(m.mainForm);
        assertNull(m.current);
    }
}
