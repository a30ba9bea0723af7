package de.norrivia.portal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameMatcher {

    /**
     * Whole-string, case-sensitive match: "ElsterAuthenticator_beta_1_2.exe" and
     * "ElsterAuthenticator.sh" pass, "ElsterAuthenticator.EXE" fails.
     */
    private static final String REGEX_FILENAME_STRICT = "ElsterAuthenticator(_[a-zA-Z0-9]*)?(_(\\d)+)*((\\.exe)|(\\.dmg)|(\\.sh))";
    private static final Pattern patternStrict = Pattern.compile(REGEX_FILENAME_STRICT);
    /**
     * matches() covers the whole name, so the extension must be at the end; ".exe" alone also
     * matches.
     */
    private static final String REGEX_FILENAME_EXE = ".*(\\.exe)";
    private static final Pattern patternExe = Pattern.compile(REGEX_FILENAME_EXE);
    private static final String REGEX_FILENAME_DMG = ".*(\\.dmg)";
    private static final Pattern patternDmg = Pattern.compile(REGEX_FILENAME_DMG);
    private static final String REGEX_FILENAME_SH = ".*(\\.sh)";
    private static final Pattern patternSh = Pattern.compile(REGEX_FILENAME_SH);

    /**
     * Prüft, ob der Filename dem Standardnamen entspricht
     *
     * @param filename zu pruefender Dateiname
     * @return true, wenn der Dateiname dem vorgegebenen Name entspricht.
     */
    public static boolean matchesStrict(String filename) {
        Matcher matcher = patternStrict.matcher(filename);
        return matcher.matches();
    }

    /**
     * Prüft, ob der Filename mit .exe endet
     *
     * @param filename zu pruefender Dateiname
     * @return true, wenn der Dateiname mit .exe endet.
     */
    public static boolean isExe(String filename) {
        Matcher matcher = patternExe.matcher(filename);
        return matcher.matches();
    }

    /**
     * Prüft, ob der Filename mit .dmg endet
     *
     * @param filename zu pruefender Dateiname
     * @return true, wenn der Dateiname mit .dmg endet.
     */
    public static boolean isDmg(String filename) {
        Matcher matcher = patternDmg.matcher(filename);
        return matcher.matches();
    }

    /**
     * Prüft, ob der Filename mit .sh endet
     *
     * @param filename zu pruefender Dateiname
     * @return true, wenn der Dateiname mit .sh endet.
     */
    public static boolean isSh(String filename) {
        Matcher matcher = patternSh.matcher(filename);
        return matcher.matches();
    }


    /**
     * Prüft ob der Dateiname dem geforderten Standardnamen entspricht. <br>
     * Filenames, die nicht dem Standard-Namen entsprechen, werden je nach Endung
     * (.exe, .dmg, .sh) durch den Standard-Installer-Namen ersetzt.
     *
     * @throws IllegalArgumentException wenn der Dateiname keine unterstuetzte Endung hat
     **/
    public static String getNewFilenameIfNoRegexMatch(String filename) {
        // A null filename throws NullPointerException from the matcher.
        if (matchesStrict(filename)) {
            return filename;
        } else {
            // Any non-standard name is replaced by a fixed installer name per extension, so the
            // original name is dropped.
            if (isExe(filename)) {
                return "NorriviaAuthenticatorInstaller.exe";
            } else if (isDmg(filename)) {
                return "NorriviaAuthenticatorInstaller.dmg";
            } else if (isSh(filename)) {
                return "NorriviaAuthenticatorInstaller.sh";
            } else {
                throw new IllegalArgumentException("Ungueltiger Dateiname: [" + filename + "] " +
                        "muss mit .exe, .dmg oder .sh enden.");
            }
        }
    }

}
