/*
 * Runs a body mass index calculator as a MIDP application. A background thread builds every text
 * field, command and form, restores the saved unit choice from a record store, then hands the
 * screen to a splash that leads to the active main form. Every form uses the MIDlet as its command
 * listener, and commandAction picks the next screen by comparing the source displayable against
 * the form fields. The shown screen is kept in current so startApp can restore it on resume. The
 * nested forms read the outer instance's fields in their constructors, so those fields must be
 * created before the forms are.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * @file: BMICalc.java
 * @purpose: The main MIDlet implementation class.
 *
 */
public class BMICalc extends MIDlet implements CommandListener {
    /**
     * Unit codes are stored as one byte in the record store, so they must fit in a byte. Both
     * differ from the field default 0, which lets the first setUnitType call take effect.
     */
    private static final int EUROPEAN = 1;
    private static final int AMERICAN = 2;
    
    // set by the loading thread; null until the MIDlet has been initialized
    Display display;

    // commands
    Command okCommand;
    Command backCommand;
    Command aboutCommand;
    Command helpCommand;
    private Command nextCommand;
    Command settingCommand;
    Command doneCommand;

    // forms
    Form helpForm;
    Form aboutForm;
    Form mainFormEuropean;
    Form mainFormAmerican;
    /**
     * Points at whichever of the two unit forms is active. commandAction handles main-form
     * commands only when the source is identical to this reference.
     */
    Form mainForm;
    ResultForm resultForm;
    SettingForm settingForm;

    // the screen currently shown, restored when the MIDlet is resumed
    Displayable current;

    // the active unit type (EUROPEAN or AMERICAN)
    private int unitType;

    // setting mode
    private ChoiceGroup cg = new ChoiceGroup("Units Type", Choice.EXCLUSIVE,
            new String[]{"European", "American"}, null);

    // error alert and the labels of the input fields
    Alert errorAlert;
    /**
     * Labels for the numeric text fields built in initMIDlet.
     */
    String weightStrEuropean = "Weight(kilograms)";
    String heightStrEuropean = "Height(centimeters)";
    String weightStrAmerican = "Weight(pounds)";
    String heightFeetStrAmerican = "Height(feet)";
    String heightInchStrAmerican = "Height(inches)";


    // text items
    TextField heightTfEuropean;
    TextField weightTfEuropean;
    TextField heightTfFeetAmerican;
    TextField heightTfInchAmerican;
    TextField weightTfAmerican;

    // result strings, updated by BMICalc.ResultForm
    StringItem bmiSI;
    StringItem bmiRemarkSI;

    /**
     * Persist the unit type for the current application. When the user
     * restarts the application, the user will not have to reset the unit type.
     * 
     * @param i the unit type
     */
    private void saveUnitType(int i) {
        // declare local variables
        RecordStore rs = null;
        // Overwrites record 1, which initMIDlet creates on first run. Any failure here is only
        // printed, and the unit change stays in memory for this session.
        try {
            // open record store
            rs = RecordStore.openRecordStore("unitType", true);
            // save the unit type as a single byte
            byte[] buffer = new byte[1];
            // The cast keeps the low 8 bits, so 1 and 2 are stored unchanged.
            buffer[0] = (byte) i;
            rs.setRecord(1, buffer, 0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally balances the open whether or not the write succeeded.
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the main form to the given unit type and clears its fields.
     */
    final void setUnitType(final int t) {
        // Each branch runs only when t differs from the active type, so re-selecting the current
        // units keeps what the user typed. A value other than EUROPEAN or AMERICAN changes
        // nothing.
        if (t == BMICalc.EUROPEAN && unitType != t) {
            mainForm = mainFormEuropean;
            weightTfEuropean.setString("");
            heightTfEuropean.setString("");
            unitType = t;
            // Keeps the choice group in step with the active form, so the settings screen opens
            // with the current units selected.
            settingForm.setUnitType(t);
        } else if (t == BMICalc.AMERICAN && unitType != t) {
            mainForm = mainFormAmerican;
            weightTfAmerican.setString("");
            heightTfFeetAmerican.setString("");
            heightTfInchAmerican.setString("");
            unitType = t;
            settingForm.setUnitType(t);
        }
    }

    /**
     * Builds the interface on a new thread so startApp returns at once. Meanwhile a form with an
     * eight-step gauge shows loading progress.
     */
    private void initMIDlet() {
        new Thread() {
            public void run() {
                // now the display can be initialized
                display = Display.getDisplay(BMICalc.this);
                Form splash = new Form("Please wait...");
                Gauge gauge = new Gauge("Loading", false, 8, 0);
                splash.append(gauge);
                display.setCurrent(splash);

                // initialize all forms
                weightTfEuropean = new TextField(weightStrEuropean, "", 4,
                        TextField.NUMERIC);
                heightTfEuropean = new TextField(heightStrEuropean, "", 4,
                        TextField.NUMERIC);
                // init the american textfields here
                weightTfAmerican = new TextField(weightStrAmerican, "", 4,
                        TextField.NUMERIC);
                heightTfFeetAmerican = new TextField(heightFeetStrAmerican, "",
                        4, TextField.NUMERIC);
                heightTfInchAmerican = new TextField(heightInchStrAmerican, "",
                        4, TextField.NUMERIC);
                gauge.setValue(1);
                // init the stringItems
                bmiSI = new StringItem("Your BMI is", "");
                bmiRemarkSI = new StringItem("Your BMI Analysis", "");
                // init the commands
                aboutCommand = new Command("About", Command.HELP, 5);
                helpCommand = new Command("Help", Command.HELP, 5);
                okCommand = new Command("OK", Command.OK, 4);
                settingCommand = new Command("Setting", Command.OK, 4);
                doneCommand = new Command("Done", Command.OK, 4);
                backCommand = new Command("Back", Command.BACK, 2);
                gauge.setValue(2);
                // set the setting form before changing the unit type
                settingForm = new SettingForm(BMICalc.this);
                // Both unit forms append the text fields and add the commands created above, so
                // those must already exist.
                mainFormAmerican = new MainFormAmerican(BMICalc.this);
                mainFormEuropean = new MainFormEuropean(BMICalc.this);

                gauge.setValue(3);

                // apply the saved settings
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("unitType", true);
                    // Reads the saved unit byte. On a fresh store record 1 does not exist, so the
                    // call throws and control moves to the default branch below.
                    byte[] value = rs.getRecord(1);
                    gauge.setValue(4);

                    System.out
                            .println("Within initMIDlet(), vec[0]=" + value[0]);

                    // The byte widens back to int, so a stored 1 or 2 selects the matching form.
                    setUnitType(value[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // this should be a new installation, set default to american
                    setUnitType(BMICalc.AMERICAN);
                    try {
                        byte[] buffer = new byte[1];
                        buffer[0] = (byte) BMICalc.AMERICAN;
                        // The first record added to an empty store gets ID 1, the ID that
                        // getRecord and saveUnitType use.
                        rs.addRecord(buffer, 0, buffer.length);
                        System.out
                                .println("a new record was added BMICalc.AMERICAN");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } finally {
                    try {
                        // Closes the store on both the restore path and the default path.
                        rs.closeRecordStore();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                gauge.setValue(5);
                aboutForm = new AboutForm(BMICalc.this);
                helpForm = new HelpForm(BMICalc.this);
                gauge.setValue(6);
                // Appends bmiSI and bmiRemarkSI and uses backCommand, all created earlier in this
                // method.
                resultForm = new ResultForm(BMICalc.this);
                errorAlert = new Alert("BMICalc",
                        "You should provide real positive values before proceeding!",
                        null, AlertType.ERROR);
                gauge.setValue(7);
                // The splash takes over the display at once, replacing the gauge form, and later
                // switches to mainForm.
                new SplashScreen(display, mainForm);

                // when the application exits, this value must be set to
                // null
                current = mainForm;
                // This last gauge step updates a form that the splash has already replaced.
                gauge.setValue(8);
            }
        }.start();

    }

    /**
     * Nothing is released on pause. startApp shows current again on resume.
     */
    protected void pauseApp() {
    }

    /**
     * Drops every reference so it can be collected. Because display becomes null, a later startApp
     * would rebuild everything through initMIDlet.
     */
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // all variables which can be released are released
        display = null;

        // commands
        okCommand = null;
        backCommand = null;
        aboutCommand = null;
        helpCommand = null;
        nextCommand = null;
        settingCommand = null;
        doneCommand = null;

        // forms
        helpForm = null;
        aboutForm = null;
        mainFormEuropean = null;
        mainFormAmerican = null;
        mainForm = null;
        resultForm = null;
        settingForm = null;

        current = null;
        cg = null;

        // this thing should be set to null
        errorAlert = null;

        // text fields
        heightTfEuropean = null;
        weightTfEuropean = null;
        heightTfFeetAmerican = null;
        heightTfInchAmerican = null;
        weightTfAmerican = null;

        // string items
        bmiSI = null;
        bmiRemarkSI = null;
    }

    protected void startApp() throws MIDletStateChangeException {
        // display is null until the loading thread sets it, and again after destroyApp. This is
        // what chooses between full initialization and showing current again.
        if (display == null) {
            initMIDlet();
        } else {
            display.setCurrent(current);
        }
    }

    public void exitMIDlet() {
        // Signals the platform that the MIDlet is finished, then calls destroyApp directly to
        // release references and ignores any exception from it.
        notifyDestroyed();
        try {
            destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches first on the source displayable and then on the command, because several forms
     * share backCommand and okCommand.
     */
    public void commandAction(Command c, Displayable d) {
        System.out.println("inside command action");

        // dispatch by the displayable the command came from
        if (d == settingForm) {
            if (c == okCommand) {
                // Reads the radio choice and switches the form, which clears the fields only if
                // the units changed. It then persists the choice so the next start restores it.
                int ut = settingForm.getUnitType();
                setUnitType(ut);
                saveUnitType(ut);

                // go back to mainForm
                current = mainForm;
                display.setCurrent(mainForm);
            }
        } else if (d == mainForm) {
            if (c == helpCommand) {
                current = helpForm;
                display.setCurrent(helpForm);
            } else if (c == settingCommand) {
                current = settingForm;
                display.setCurrent(settingForm);
            } else if (c == aboutCommand) {
                current = aboutForm;
                display.setCurrent(aboutForm);
            } else if (c == okCommand) {
                try {
                    // compute throws NumberFormatException for empty, non-numeric or non-positive
                    // fields. current moves to the result form only after compute succeeds.
                    resultForm.compute();
                    current = resultForm;
                    display.setCurrent(current);
                } catch (Exception e) {
                    // FOREVER keeps the alert up until the user dismisses it. current still names
                    // the main form, so the display returns there.
                    errorAlert.setTimeout(Alert.FOREVER);
                    display.setCurrent(errorAlert, current);
                }
            }
        } else if (d == helpForm) {
            if (c == backCommand) {
                current = mainForm;
                display.setCurrent(mainForm);
            }
        } else if (d == aboutForm) {
            if (c == backCommand) {
                current = mainForm;
                display.setCurrent(mainForm);
            }
        } else if (d == resultForm) {
            // Any command from the result form returns to the main form; Back is its only command.
            current = mainForm;
            display.setCurrent(mainForm);
        }
    }

    /**
     * Shows the bmiSI and bmiRemarkSI items that the MIDlet also holds. compute sets their text
     * directly, so results appear without re-appending.
     */
    static class ResultForm extends Form {
        private final BMICalc bmiCalc;

        ResultForm(final BMICalc bmiCalc) {
            super("Result");
            this.bmiCalc = bmiCalc;

            // add the bmi stringItem
            append(bmiCalc.bmiSI);
            // add comments about the bmi value
            append(bmiCalc.bmiRemarkSI);
            // back button
            addCommand(bmiCalc.backCommand);
            setCommandListener(bmiCalc);
        }

        /**
         * Reads the active unit's fields, converts American input to centimeters and kilograms,
         * and formats the scaled result with two decimals.
         */
        void compute() {
            /*
             * The BMI is computed in integer arithmetic, scaled by 100 to keep
             * two decimal places.
             */

            if (bmiCalc.unitType == BMICalc.EUROPEAN) {
                System.out
                        .println("within compute() unitType=BMICalc.EUROPEAN");
                // An empty or non-numeric field makes parseInt throw NumberFormatException, which
                // commandAction turns into the error alert.
                int weight = Integer.parseInt(bmiCalc.weightTfEuropean
                        .getString());
                int height = Integer.parseInt(bmiCalc.heightTfEuropean
                        .getString());
                if (weight <= 0 || height <= 0) {
                    throw new NumberFormatException();
                } else {
                    long bmi = 0;
                    // 10000 converts square centimeters to square meters and 100 keeps two
                    // decimals. For example, 70 kg and 175 cm give 70000000 / 30625 = 2285, shown
                    // as 22.85.
                    bmi = 100 * (10000 * weight) / (height * height);
                    // 100 as a scale factor
                    String bmiStr = " " + bmi / 100 + "."
                            + (bmi % 100 < 10 ? "0" : "") + bmi % 100;

                    // scale factor of 100 is now added
                    bmiCalc.bmiSI.setText(bmiStr);
                    // The thresholds are scaled by 100, so 1850 means 18.5, 2500 means 25.0 and
                    // 3000 means 30.0.
                    if (bmi < 1850) {
                        // The bands are half-open, so exactly 1850 counts as healthy and exactly
                        // 2500 as overweight.
                        bmiCalc.bmiRemarkSI.setText("You are underweight!");
                    } else if (bmi >= 1850 && bmi < 2500) {
                        bmiCalc.bmiRemarkSI
                                .setText(" A healthy BMI for adults is between 18.5 and 24.9.");
                    } else if (bmi >= 2500 && bmi < 3000) {
                        bmiCalc.bmiRemarkSI.setText(" You are overweight!");
                    } else if (bmi >= 3000) {
                        bmiCalc.bmiRemarkSI.setText(" You are obese!");
                    }
                }
            } else if (bmiCalc.unitType == BMICalc.AMERICAN) {
                System.out
                        .println("within compute() unitType=BMICalc.AMERICAN");
                // Feet become inches, and inches * 10000 / 3936 gives whole centimeters. For
                // example, 5 ft 10 in is 70 inches, and 700000 / 3936 = 177 cm.
                long bmi = 0;
                // height in centimeters, weight in kilograms
                int height = (Integer.parseInt(bmiCalc.heightTfFeetAmerican
                        .getString()) * 12 + Integer
                        .parseInt(bmiCalc.heightTfInchAmerican.getString()))
                        * 100 * 100 / 3936;
                // Multiplying by 10 and dividing by 22 divides pounds by 2.2 in integers, so 154
                // lb gives 70 kg. Weights under 3 lb round down to 0 and are rejected below.
                int weight = 10 * Integer.parseInt(bmiCalc.weightTfAmerican
                        .getString()) / 22;
                if (weight <= 0 || height <= 0) {
                    throw new NumberFormatException();
                } else {
                    // scale factor of 100 is added
                    bmi = 100 * (10000 * weight) / (height * height);
                    // A negative result is rejected like other invalid input, so the error alert
                    // appears instead of a result.
                    if (bmi < 0) {
                        throw new NumberFormatException("bmi is negative");
                    }
                    // The zero pad keeps the hundredths two digits wide, so 2205 is shown as
                    // 22.05, not 22.5.
                    String bmiStr = " " + bmi / 100 + "."
                            + (bmi % 100 < 10 ? "0" : "") + bmi % 100;
                    // With 70 kg and 177 cm, 70000000 / 31329 = 2234, shown as 22.34 and rated
                    // healthy.
                    bmiCalc.bmiSI.setText(bmiStr);
                    if (bmi < 1850) {
                        bmiCalc.bmiRemarkSI.setText(" You are underweight!");
                    } else if (bmi >= 1850 && bmi < 2500) {
                        bmiCalc.bmiRemarkSI
                                .setText(" A healthy BMI for adults is between 18.5 and 24.9.");
                    } else if (bmi >= 2500 && bmi < 3000) {
                        bmiCalc.bmiRemarkSI.setText(" You are overweight!");
                    } else if (bmi >= 3000) {
                        bmiCalc.bmiRemarkSI.setText(" You are obese!");
                    }
                }
            }
        }
    }

    /**
     * Static help text with Back, which commandAction maps to the main form.
     */
    static class HelpForm extends Form {
        private final BMICalc bmiCalc;

        HelpForm(final BMICalc bmiCalc) {
            super("Help");
            this.bmiCalc = bmiCalc;

            // add the helpString
            append("This application calculates your Body Mass Index (BMI). "
                    + "Please note that this application calculates and interprets BMI values "
                    + "for adults with one fixed number, regardless of age or sex. "
                    + "For a more accurate calculation and interpretation please consult with your physician.");
            addCommand(bmiCalc.backCommand);
            setCommandListener(bmiCalc);
        }
    }

    /**
     * Uses ABOUT_STR, which instance initialization builds before initMIDlet runs.
     */
    static class AboutForm extends Form {
        private final BMICalc bmiCalc;

        AboutForm(final BMICalc bmiCalc) {
            super("About");
            this.bmiCalc = bmiCalc;

            // add the ABOUT_STR
            append(bmiCalc.ABOUT_STR);

            // add the back command to the display
            addCommand(bmiCalc.backCommand);
            setCommandListener(bmiCalc);
        }
    }

    /**
     * Edits the shared cg choice group. getUnitType and setUnitType translate between its indices
     * and the unit codes.
     */
    static class SettingForm extends Form {
        private final BMICalc bmiCalc;

        SettingForm(final BMICalc bmiCalc) {
            super("Setting");
            this.bmiCalc = bmiCalc;
            // add the ChoiceGroup first
            append(bmiCalc.cg);
            System.out.println("cg was appended");
            // and then add the command
            addCommand(bmiCalc.okCommand);
            System.out.println("ok command was appended");
            setCommandListener(bmiCalc);
        }

        /**
         * Maps by label: the entry labelled European gives EUROPEAN, and any other selection gives
         * AMERICAN.
         */
        int getUnitType() {
            int unitType;
            int selIndex = bmiCalc.cg.getSelectedIndex();
            String selStr = bmiCalc.cg.getString(selIndex);
            if (selStr.equals("European")) {
                unitType = BMICalc.EUROPEAN;
            } else {
                unitType = BMICalc.AMERICAN;
            }
            return unitType;
        }

        void setUnitType(int t) {
            if (t == BMICalc.EUROPEAN) {
                // Indices 0 and 1 follow the order of the labels given to cg, European then
                // American.
                bmiCalc.cg.setSelectedIndex(0, true);
            } else if (t == BMICalc.AMERICAN) {
                bmiCalc.cg.setSelectedIndex(1, true);
            }
        }
    }

    /**
     * Holds weight in kilograms and height in centimeters. Its four commands reach the MIDlet,
     * which recognizes this form only while mainForm points to it.
     */
    static class MainFormEuropean extends Form {
        private final BMICalc bmiCalc;

        MainFormEuropean(final BMICalc bmiCalc) {
            super("BMICalc");
            this.bmiCalc = bmiCalc;
            addCommand(bmiCalc.settingCommand);
            addCommand(bmiCalc.okCommand);
            addCommand(bmiCalc.helpCommand);
            addCommand(bmiCalc.aboutCommand);
            append(bmiCalc.weightTfEuropean);
            append(bmiCalc.heightTfEuropean);
            setCommandListener(bmiCalc);
        }
    }

    /**
     * Holds pounds, feet and inches. compute combines the two height fields into total inches.
     */
    static class MainFormAmerican extends Form {
        private final BMICalc bmiCalc;

        MainFormAmerican(final BMICalc bmiCalc) {
            super("BMICalc");
            this.bmiCalc = bmiCalc;
            addCommand(bmiCalc.settingCommand);
            addCommand(bmiCalc.okCommand);
            addCommand(bmiCalc.helpCommand);
            addCommand(bmiCalc.aboutCommand);
            append(bmiCalc.weightTfAmerican);
            append(bmiCalc.heightTfFeetAmerican);
            append(bmiCalc.heightTfInchAmerican);
            setCommandListener(bmiCalc);
        }
    }

    // filled from the MIDlet properties when the MIDlet is constructed
    final String APP_NAME = this.getAppProperty("MIDlet-Name");
    /**
     * Built during construction from the application descriptor attributes. getAppProperty returns
     * null for an absent attribute, which string concatenation prints as null.
     */
    final String ABOUT_STR = APP_NAME + ", version "
            + this.getAppProperty("MIDlet-Version") + "\n"
            + "Copyright 2002 Sample Works Corp.\n"
            + "All rights reserved.\nDeveloped by "
            + this.getAppProperty("MIDlet-Vendor") + "\n"
            + this.getAppProperty("MIDlet-Info-URL") + "\n"
            + "Software is provided \"AS IS\" without warranty of any kind. In no event, "
            + "shall we be liable for any claim, damages or other liability.";
}
