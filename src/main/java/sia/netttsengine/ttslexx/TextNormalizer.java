/*
 * Prepares text for speech. processText first applies lexicon regex rules. For Russian it then
 * runs normalizeText, quoted phrase replacements, Cyrillic lowercasing, Ё word pairs and sentence
 * capitalization, and trims the result to its spoken span. Two loaders fill static arrays for it:
 * loadDataArchives unpacks the built-in Ё word list from a raw resource, and reloadLexicon parses
 * TTS.lexx or NET.lexx on a background thread into regex, phrase and word pairs. Each pair kind
 * has a flag that is cleared when a load starts and set only after its arrays are filled, and
 * processText checks these flags before using the arrays. The last 15 inputs and outputs are kept
 * for display, and small helpers show toasts, find voices and match locales.
 */
package sia.netttsengine.ttslexx;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

// Class for reading from TTS.lexx and NET.lexx files.
// Also does initial normalization and check if there are letters Ё or ё
public class TextNormalizer {

    // 3-letter Locales
    final static Locale[] LOCALES_3 = {
            new Locale("ben", "BGD", ""), // BGD
            new Locale("ben", "IND", ""), // IND
            new Locale("deu", "DEU", ""), // DEU
            new Locale("eng", "AUS", ""), // AUS
            new Locale("eng", "GBR", ""), // GBR
            new Locale("eng", "IND", ""), // IND
            new Locale("eng", "USA", ""), // USA
            new Locale("fra", "CAN", ""), // CAN
            new Locale("fra", "FRA", ""), // FRA
            new Locale("guj", "IND", ""), // IND
            new Locale("hin", "IND", ""), // IND
            new Locale("ind", "IDN", ""), // IDN
            new Locale("ita", "ITA", ""), // ITA
            new Locale("jpn", "JPN", ""), // JPN
            new Locale("kan", "IND", ""), // IND
            new Locale("kor", "KOR", ""), // KOR
            new Locale("mal", "IND", ""), // IND
            new Locale("mar", "IND", ""), // IND
            new Locale("por", "BRA", ""), // BRA
            new Locale("por", "PRT", ""), // PRT
            new Locale("rus", "RUS", ""), // RUS
            new Locale("spa", "ESP", ""), // ESP
            new Locale("spa", "USA", ""), // USA
            new Locale("tam", "IND", ""), // IND
            new Locale("tel", "IND", ""), // IND
            new Locale("tha", "THA", ""), // THA
            new Locale("tur", "TUR", ""), // TUR
            new Locale("ukr", "UKR", ""), // UKR
            new Locale("urd", "PAK", ""), // PAK
            new Locale("vie", "VNM", ""), // VNM
            new Locale("zho", "CHN", ""), // CHN
            new Locale("zho", "TWN", ""), // TWN
    };


    // 2-letter Locales
    final static Locale[] LOCALES_2 = {
            new Locale("bn", "BD", ""), // BGD
            new Locale("bn", "IN", ""), // IND
            new Locale("de", "DE", ""), // DEU
            new Locale("en", "AU", ""), // AUS
            new Locale("en", "GB", ""), // GBR
            new Locale("en", "IN", ""), // IND
            new Locale("en", "US", ""), // USA
            new Locale("fr", "CA", ""), // CAN
            new Locale("fr", "FR", ""), // FRA
            new Locale("gu", "IN", ""), // IND
            new Locale("hi", "IN", ""), // IND
            new Locale("id", "ID", ""), // IDN
            new Locale("it", "IT", ""), // ITA
            new Locale("ja", "JP", ""), // JPN
            new Locale("kn", "IN", ""), // IND
            new Locale("ko", "KR", ""), // KOR
            new Locale("ml", "IN", ""), // IND
            new Locale("mr", "IN", ""), // IND
            new Locale("pt", "BR", ""), // BRA
            new Locale("pt", "PT", ""), // PRT
            new Locale("ru", "RU", ""), // RUS
            new Locale("es", "ES", ""), // ESP
            new Locale("es", "US", ""), // USA
            new Locale("ta", "IN", ""), // IND
            new Locale("te", "IN", ""), // IND
            new Locale("th", "TH", ""), // THA
            new Locale("tr", "TR", ""), // TUR
            new Locale("uk", "UA", ""), // UKR
            new Locale("ur", "PK", ""), // PAK
            new Locale("vi", "VN", ""), // VNM
            new Locale("zh", "CN", ""), // CHN
            new Locale("zh", "TW", "")  // TWN
    };


    /**
     * Both the word pair keys and the built-in word list are sorted with this comparator. Every
     * binary search over them uses it too, because a search with a different order would miss
     * entries.
     */
    final static Comparator<String> RUSSIAN_ORDER = (s1, s2) -> compareRussian(s1, s2);

    /**
     * Fixed 15-slot histories that are replaced by pushHistory on every processText call. Slots
     * stay null until 15 calls have been made, and joinLines skips those null slots.
     */
    static String[] recentInputs = new String[15]; // Recently processed 15 items from input
    static String[] recentOutputs = new String[15]; // Recently processed 15 items from output

    /**
     * Set only after endingTable, yoWords and yoPositions are all filled. normalizeText restores Ё
     * from the built-in list only while this is true.
     */
    static boolean dataLoaded = false; // Built-in Ё dictionary is loaded

    /**
     * processText recomputes this only when Main.locale is not null, so a null locale keeps the
     * value from the previous call.
     */
    static boolean isRussian = false;

    /**
     * Created on the first error message and reused for every later one.
     */
    private static ToneGenerator errorTone; // Error beep of showMessage

    // Built-in Ё dictionary
    static String[] endingTable;
    /**
     * After loadDataArchives, this holds every stem expanded with its endings, sorted by
     * RUSSIAN_ORDER.
     */
    static String[] yoWords;
    /**
     * Read at the same index that binary search finds in the sorted yoWords; the char value is the
     * position of the letter to turn into Ё. For example, if yoWords[i] is елка and yoPositions[i]
     * is 0, normalizeText writes ёлка.
     */
    static char[] yoPositions;

    // Lexicon: regex pairs
    static String[] regexPatterns;
    /**
     * Parallel to regexPatterns. Entry i is the replacement string passed to replaceAll for
     * pattern i, so group references such as $1 work.
     */
    static String[] regexReplacements;
    /**
     * Cleared before each load and set only after both regex arrays are filled, so processText
     * skips regex rules while a reload is in progress.
     */
    static boolean regexLoaded = false;

    // Lexicon: quoted phrase pairs
    static String[] replaceKeys;
    /**
     * Parallel to replaceKeys. Both keep the spaced punctuation made in loadLexiconFile, so they
     * match text that has been padded the same way.
     */
    static String[] replaceValues;
    static boolean replaceLoaded = false;

    // Lexicon: simple word pairs (Е/Ё and so on)
    static String[] yoKeys;
    /**
     * Parallel to yoKeys. restoreYo replaces a whole Cyrillic word that equals yoKeys[i] with
     * yoValues[i].
     */
    static String[] yoValues;
    static boolean yoLoaded = false;


    /**
     * When the message contains "Error", the beep starts at once on the calling thread. The toast
     * itself is posted to the main looper, so this can be called from a worker thread.
     */
    static void showMessage(Context context, String message) // Show toast. If error - warning
    {
        // Error beep, from one tone generator kept for every message
        if (message.contains("Error")) {
            // The generator plays on the DTMF stream at volume 75 on the 0 to 100 scale.
            if (errorTone == null) errorTone = new ToneGenerator(AudioManager.STREAM_DTMF, 75);
            // Plays the tone for 150 milliseconds without waiting for it to end.
            errorTone.startTone(ToneGenerator.TONE_DTMF_0, 150);
        }

        // Toasts must be shown on the main thread
        new Handler(Looper.getMainLooper())
                .post(() -> makeToast(context, message));
    }


    /**
     * Returns a new array and leaves the old one unchanged: slots 1 to 14 move to 0 to 13, and the
     * key goes into slot 14. After three calls on an all-null array, the last three slots hold the
     * keys in call order. The input array needs at least 15 slots.
     */
    private static String[] pushHistory(String key, String[] array) // Drop the oldest entry and put the new one last
    {
        String[] newArray = new String[15];
        System.arraycopy(array, 1, newArray, 0, 14);
        newArray[14] = key;
        return newArray;
    }


    /**
     * Scans Main.voices for an exact, case-sensitive name match. It returns null both when the set
     * is null and when no name matches.
     */
    static Voice findVoice(String name) // Installed voice with the given name, or null
    {
        Set<Voice> voices = Main.voices;
        if (voices != null) {
            for (Voice voice : voices) {
                if (voice.getName().equals(name)) {
                    return voice;
                }
            }
        }
        return null;
    }


    /**
     * Each non-null entry is written as a space, the entry, then a newline, in array order, so the
     * oldest kept item comes first. An all-null array gives an empty string.
     */
    static String joinLines(String[] history) // One non-null entry per line
    {
        StringBuilder lines = new StringBuilder();
        for (String entry : history) {
            if (entry != null) {
                lines.append(" ");
                lines.append(entry);
                lines.append("\n");
            }
        }
        return lines.toString();
    }


    /**
     * Builds a new array with first's bytes followed by second's; for example, 10 header bytes
     * plus 528 data bytes give 538 bytes. When one argument is null, the other is returned itself,
     * not copied, and two nulls give null.
     */
    static byte[] concatBytes(byte[] first, byte[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }


    /**
     * The language is lowercased and the country uppercased before comparing, so ("RUS", "rus")
     * matches the rus-RUS entry. With an empty country, the language string is also compared with
     * each entry's ISO 3 language and ISO 3 country. The first entry in array order that matches
     * wins, so entries sharing a language resolve to the earliest one listed. Only LOCALES_3 is
     * searched.
     */
    static Locale findLocale(String language, String country) // Known 3-letter locale, or null
    {
        String lang = language.toLowerCase();
        String ctry = country.toUpperCase();
        Locale locale = new Locale(lang, ctry, "");
        for (Locale known : LOCALES_3) {
            if (locale.equals(known)) {
                return known;
            }
            if (ctry.isEmpty() && (known.getISO3Language().toLowerCase().equals(lang)
                    || known.getISO3Country().toLowerCase().equals(lang))) {
                return known;
            }
        }
        return null;
    }


    /**
     * Accepts only ASCII digits, whereas stripNonSpeech uses Character.isDigit, which also accepts
     * digits of other scripts.
     */
    private static boolean isDigit(char next)  // [0-9]
    {
        return next >= '0' && next <= '9';
    }


    /**
     * 'А' to 'я' is U+0410 to U+044F, the basic Russian capital and small letters. Ё and ё lie
     * outside that range, so they are tested separately.
     */
    private static boolean isWordChar(char next) // [0-9A-Za-zА-яЁё]
    {
        return
                (next >= '0') && (next <= '9') ||
                        (next >= 'A') && (next <= 'Z') ||
                        (next >= 'a') && (next <= 'z') ||

                        (next >= 'А') && (next <= 'я') ||
                        (next == 'ё') || (next == 'Ё');
    }


    /**
     * The apostrophe counts as a Latin letter. That keeps a word such as don't whole for the
     * apostrophe rule and lets entity scanning in normalizeText continue over it.
     */
    private static boolean isLatinLetter(char next) // [A-Za-z']
    {
        return
                (next >= 'A') && (next <= 'Z') ||
                        (next >= 'a') && (next <= 'z') ||
                        (next == '\'');
    }

    /**
     * Covers exactly the letters that the switch in normalizeText maps to Cyrillic. Only the
     * capital forms of B, H, K, M and T and only the small form of y are included.
     */
    private static boolean isLatinLookalike(char next) // [ACEOPXaceoxpyHBKMT]
    {
        return
                (next == 'A') || (next == 'a') ||
                        (next == 'C') || (next == 'c') ||
                        (next == 'E') || (next == 'e') ||
                        (next == 'O') || (next == 'o') ||
                        (next == 'P') || (next == 'p') ||
                        (next == 'X') || (next == 'x') ||
                        (next == 'B') || (next == 'H') ||
                        (next == 'K') || (next == 'M') ||
                        (next == 'T') || (next == 'y');
    }

    /**
     * Same Cyrillic test as isWordChar, without digits or Latin letters.
     */
    private static boolean isCyrillicLetter(char next) // [А-яЁё]
    {
        return
                (next >= 'А') && (next <= 'я') ||
                        (next == 'ё') || (next == 'Ё');
    }


    /**
     * U+0301 is the combining acute accent. Counting it as a word character keeps a word written
     * with a stress mark in one piece rather than splitting it at the mark.
     */
    private static boolean isStressedCyrillic(char next) // [А-яЁё] and the combining acute accent
    {
        return
                (next >= 'А') && (next <= 'я') ||
                        (next == 'ё') || (next == 'Ё') || (next == '\u0301');
    }


    /**
     * For a quoted pair, the first '=' comes right after the key's closing quote, so its index is
     * the raw key length plus 2. "ab cd"="x" has index 7 and "ab"="y" has index 4, so the
     * comparison gives 4 - 7 = -3 and the longer key sorts first. Replacement loops follow this
     * order, so longer phrases are replaced before shorter keys inside them.
     */
    private static int compareEqualsIndex(String str1, String str2) // Sort by the position of the first '=', descending
    {
        final int index1 = str1.indexOf('=');
        final int index2 = str2.indexOf('=');

        return index2 - index1;
    }


    /**
     * Reads the lexicon line by line and sorts each line into one of three kinds: regex pairs,
     * quoted phrase pairs and simple word pairs. Each kind is then parsed into its parallel arrays
     * and its flag is set. Any exception clears all three flags, but arrays assigned before it
     * stay in their fields.
     */
    private static void loadLexiconFile(File lexicon) // Used in reloadLexicon
    {
        final StringBuilder singlePairs = new StringBuilder();
        final StringBuilder multiPairs = new StringBuilder();
        final StringBuilder regexPairs = new StringBuilder();

        String line;
        int tempIndex, lastIndex;

        // Reset the loaded flags before reading
        yoLoaded = false;
        replaceLoaded = false;
        regexLoaded = false;

        if (!lexicon.exists() || lexicon.length() <= 0)
            return;

        try {
            final BufferedReader lexReader = new BufferedReader(new FileReader(lexicon.toString()));

            int counter;
            int simpleCount = 0, multiCount = 0, regexCount = 0;

            while ((line = lexReader.readLine()) != null) {
                line = line.trim();

                tempIndex = line.indexOf('=');
                lastIndex = line.lastIndexOf('=');
                // Skips lines that have no '=', start with '=', or end with '='. For example, =abc
                // and abc= are dropped, while abc=abd passes.
                if (tempIndex <= 0 || lastIndex >= line.length() - 1)
                    continue;

                // Quoted pairs - match "a"="b" and regex"regex1"="b regex2 b"
                if (line.contains("\"=\"") && line.endsWith("\"")) {
                    if (line.startsWith("regex\"")) {
                        regexPairs.append(line);
                        regexPairs.append("\n");
                        regexCount++;
                    } else {
                        multiPairs.append(line);
                        multiPairs.append("\n");
                        multiCount++;
                    }
                } else if (tempIndex == lastIndex) {
                    singlePairs.append(line);
                    singlePairs.append("\n");
                    simpleCount++;
                }
            }

            lexReader.close();


            // regex"regex1"="b regex2 b"
            if (regexCount > 0) {
                // Removing the final newline leaves exactly regexCount lines for split.
                regexPairs.deleteCharAt(regexPairs.lastIndexOf("\n"));
                final String[] regex = regexPairs.toString().split("\n");
                regexPatterns = new String[regexCount];
                regexReplacements = new String[regexCount];
                for (counter = 0; counter < regexCount; counter++) {
                    // Trace for regex"a+"="b": adding a newline gives regex"a+"="b"\n, and
                    // removing the prefix gives a+"="b"\n. Removing the closing quote with the
                    // newline gives a+"="b, and the middle quote pair then becomes a newline,
                    // giving a+\nb.
                    regex[counter] += "\n";
                    regex[counter] = regex[counter].replace("regex\"", "");
                    regex[counter] = regex[counter].replace("\"\n", "");
                    regex[counter] = regex[counter].replace("\"=\"", "\n");

                    // pattern\nreplacement
                    final String[] temp = regex[counter].split("\n", 2); // split to 2 rows max
                    regexPatterns[counter] = temp[0];
                    regexReplacements[counter] = temp[1];
                }
                regexLoaded = true;
            } // Else leave null and forget


            // "a"="b" - original & replacement
            if (multiCount > 0) {
                multiPairs.deleteCharAt(multiPairs.lastIndexOf("\n"));
                final String[] pairs = multiPairs.toString().split("\n");
                replaceKeys = new String[multiCount];
                replaceValues = new String[multiCount];

                // Longer keys come first, as explained in compareEqualsIndex. Both processText and
                // applyReplacementsSorted apply the keys in this order.
                Arrays.sort(pairs, (o1, o2) -> compareEqualsIndex(o1, o2));

                // Trace for "т.е."="то есть": the quote pair becomes a newline and the remaining
                // quotes are removed. Each dot then becomes " . ", giving the key "т . е . " and
                // the value "то есть", with the same spacing that normalizeText produces around
                // dots.
                for (counter = 0; counter < multiCount; counter++) {
                    // Put spaces around punctuation the way the processed text has them
                    line = pairs[counter].replace("\"=\"", "\n").replace("\"", "").replace(",", " , ").replace(".", " . ")
                            .replace("!", " ! ").replace("?", " ? ").replace(":", " : ").replace(";", " ; ");
                    // multiples spaces replace
                    line = line.replaceAll("[ ]{2,}", " "); // No possible 2 or more spaces

                    // key\nreplacement
                    final String[] temp = line.split("\n", 2); // split to 2 rows max
                    // An empty key becomes a tab with a space as its value. String.replace with an
                    // empty target would insert the value between every pair of characters.
                    if (temp[0].isEmpty()) {
                        replaceKeys[counter] = "\t";
                        replaceValues[counter] = " ";
                    } else {
                        replaceKeys[counter] = temp[0];
                        replaceValues[counter] = temp[1];
                    }
                }
                replaceLoaded = true;

            } // Else leave null and forget

            // simple=c - Е/Ё and so on
            if (simpleCount > 0) {
                singlePairs.deleteCharAt(singlePairs.lastIndexOf("\n"));
                final String[] pairs = singlePairs.toString().split("\n");
                yoKeys = new String[simpleCount];
                yoValues = new String[simpleCount];
                // Sorted with RUSSIAN_ORDER because restoreYo finds keys by binary search with
                // that same comparator.
                Arrays.sort(pairs, RUSSIAN_ORDER);

                // Map: *=*
                for (counter = 0; counter < simpleCount; counter++) {
                    // The key and value are taken exactly as written, with no trimming around '='.
                    // A line such as "елка = ёлка" would give a key ending in a space, which no
                    // Cyrillic-only word can equal.
                    final String[] temp = pairs[counter].split("=", 2);

                    yoKeys[counter] = temp[0];
                    yoValues[counter] = temp[1];
                }

                yoLoaded = true;
            } // Else leave null and forget

            // Cleared here on success and in the catch block on failure, whichever kinds ended up
            // loaded.
            Main.lexiconLoading = false;
        }
        catch (Exception ex) {
            Main.lexiconLoading = false;
            yoLoaded = false;
            replaceLoaded = false;
            regexLoaded = false;
        }
    }


    /**
     * Called only through the main looper post in showMessage.
     */
    private static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Compares character by character using each character's position in the lowercase Russian
     * alphabet, where ё sits between е and ж. Any other character, including capitals and Latin
     * letters, gets index -1, so it sorts before every Russian letter and ties with every other
     * such character. For example, ель comes before ёж because е has index 5 and ё has index 6.
     * Empty strings sort first.
     */
    private static int compareRussian(String str1, String str2) {
        if (str1.isEmpty() && str2.isEmpty()) return 0;
        if (str1.isEmpty()) return -1;
        if (str2.isEmpty()) return 1;

        final char[] a = str1.toCharArray();
        final char[] b = str2.toCharArray();

        final String alphabet =
                "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

        final int maxLen = Math.min(str1.length(), str2.length());


        int indexA;
        int indexB;

        for (int i = 0; i < maxLen; i++) {
            indexA = alphabet.indexOf(a[i]);
            indexB = alphabet.indexOf(b[i]);
            if (indexA < indexB) {
                return -1;
            } else if (indexA > indexB) {
                return 1;
            }
        }

        // When one string is a prefix of the other, the length difference decides, so дом comes
        // before дома.
        return str1.length() - str2.length();
    }


    // Reloads the lexicon in a background thread when the file has changed
    static void reloadLexicon()
    {
        // NET.lexx is used when network synthesis is on and the TTS lexicon is not shared with it;
        // otherwise TTS.lexx is used.
        final String path = Main.useNetwork && !Main.ttsLexForNet ? "NET.lexx" : "TTS.lexx";
        final File lexicon = new File(Main.filesDir, path);
        // A missing or empty file turns off all three lexicon kinds at once, without starting a
        // thread.
        if (!lexicon.exists() || lexicon.length() <= 0) {
            yoLoaded = false;
            replaceLoaded = false;
            regexLoaded = false;
            return;
        }

        // The file is reloaded only when its modification time differs from the stamp stored for
        // that file, so repeated calls on an unchanged file do nothing.
        final long currentStamp = lexicon.lastModified(); // Milliseconds
        final long savedStamp = Main.useNetwork && !Main.ttsLexForNet ? Main.netLexxStamp : Main.ttsLexxStamp;
        if (currentStamp == savedStamp)
            return;

        // The stamp is stored before loading starts, so a failed load is not retried for the same
        // file version; it runs again only after the file changes.
        if (Main.useNetwork && !Main.ttsLexForNet) Main.netLexxStamp = currentStamp;
        else Main.ttsLexxStamp = currentStamp;

        // Mark the lexicon as loading
        Main.lexiconLoading = true;
        // Parsing runs off the calling thread. Until it finishes, processText sees the flags that
        // loadLexiconFile cleared.
        new Thread(() -> loadLexiconFile(lexicon)).start();
    }


    /**
     * Unpacks four parts of one raw resource into the Ё dictionary: an ending table, the Ё
     * positions, per-stem ending codes, and the stems. Each part is a compressed zip entry body,
     * and headerBytes is placed in front of it so ZipInputStream can read it. The stems are then
     * expanded with their endings and sorted. Any failure, such as a short or malformed resource,
     * leaves dataLoaded false.
     */
    static void loadDataArchives(Resources res)  // Load the built-in words with Е/Ё
    {
        int index;
        InputStream stream;
        byte[] resourceData, subData, zipData;

        int endingTableSize, count, bytesRead = 0;
        int stemIndex, endingCodesSize, yoPositionsSize, yoWordsSize;

        String dataText;
        String[] endingCodes;

        final StringBuilder lines = new StringBuilder();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream readBuffer;
        // Start of a zip local file header, prepended to each stored part
        final byte[] headerBytes = {
                0x50, 0x4b, 0x3,
                0x4, 0x14, 0x00,
                0x00, 0x08, 0x08, 0x00};

        try {
            dataLoaded = false;
            // Resource layout: three 16-bit little-endian part sizes, then four compressed parts
            stream = res.openRawResource(R.raw.zez);
            // The whole resource is read in one call sized by available(). The size of the last
            // part is computed from bytesRead, not from the array length.
            resourceData = new byte[stream.available()];

            bytesRead = stream.read(resourceData);
            stream.close();

            index = 0;
            // Each size is two bytes with the low byte first, so bytes 0x10 and 0x02 give 0x10 +
            // 0x02 * 0x100 = 528. The & 0xff mask stops sign extension for byte values above 0x7f.
            endingTableSize = (resourceData[index++] & 0xff) + ((resourceData[index++] & 0xff) * 0x100);
            yoPositionsSize = (resourceData[index++] & 0xff) + ((resourceData[index++] & 0xff) * 0x100);
            endingCodesSize = (resourceData[index++] & 0xff) + ((resourceData[index++] & 0xff) * 0x100);
            // The stems take whatever remains after the 6 size bytes and the three sized parts, so
            // the four parts must lie back to back in this order.
            yoWordsSize = bytesRead - endingTableSize - yoPositionsSize - endingCodesSize - 6;

            subData = new byte[endingTableSize];
            // The first part starts at offset 6, right after the three sizes; each later offset
            // adds the sizes of the parts before it.
            System.arraycopy(resourceData, 6, subData, 0, endingTableSize);

            zipData = concatBytes(headerBytes, subData);
            final ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipData));

            // Only the first entry is read, until read returns -1.
            zipStream.getNextEntry();
            readBuffer = new ByteArrayOutputStream();

            while ((count = zipStream.read(buffer)) >= 0)
                readBuffer.write(buffer, 0, count);

            zipStream.closeEntry();
            zipStream.close();

            dataText = new String(readBuffer.toByteArray(), StandardCharsets.UTF_8);
            // These lines are the endings that the codes from 0xc up in endingCodes refer to.
            endingTable = dataText.split("\n");
            readBuffer.close();

            subData = new byte[yoPositionsSize];
            System.arraycopy(resourceData, endingTableSize + 6, subData, 0, yoPositionsSize);

            zipData = concatBytes(headerBytes, subData);
            final ZipInputStream innerZipStream1 = new ZipInputStream(new ByteArrayInputStream(zipData));

            innerZipStream1.getNextEntry();
            readBuffer = new ByteArrayOutputStream();

            while ((count = innerZipStream1.read(buffer)) >= 0)
                readBuffer.write(buffer, 0, count);

            innerZipStream1.closeEntry();
            innerZipStream1.close();

            dataText = new String(readBuffer.toByteArray(), StandardCharsets.UTF_8);
            // Kept as chars rather than split into lines, because each char value is used directly
            // as an index into a word.
            yoPositions = dataText.toCharArray();
            readBuffer.close();

            subData = new byte[endingCodesSize];
            System.arraycopy(resourceData, endingTableSize + yoPositionsSize + 6, subData, 0, endingCodesSize);

            zipData = concatBytes(headerBytes, subData);
            final ZipInputStream innerZipStream2 = new ZipInputStream(new ByteArrayInputStream(zipData));

            innerZipStream2.getNextEntry();
            readBuffer = new ByteArrayOutputStream();

            while ((count = innerZipStream2.read(buffer)) >= 0)
                readBuffer.write(buffer, 0, count);

            innerZipStream2.closeEntry();
            innerZipStream2.close();

            dataText = new String(readBuffer.toByteArray(), StandardCharsets.UTF_8);
            endingCodes = dataText.split("\n");
            readBuffer.close();

            subData = new byte[yoWordsSize];
            System.arraycopy(resourceData, endingTableSize + yoPositionsSize + endingCodesSize + 6, subData, 0, yoWordsSize);

            zipData = concatBytes(headerBytes, subData);
            final ZipInputStream innerZipStream3 = new ZipInputStream(new ByteArrayInputStream(zipData));

            innerZipStream3.getNextEntry();
            readBuffer = new ByteArrayOutputStream();

            while ((count = innerZipStream3.read(buffer)) >= 0)
                readBuffer.write(buffer, 0, count);

            innerZipStream3.closeEntry();
            innerZipStream3.close();

            dataText = new String(readBuffer.toByteArray(), StandardCharsets.UTF_8);
            yoWords = dataText.split("\n");
            readBuffer.close();

            // Expand each stem with its endings from the ending table
            stemIndex = 0;
            // stemIndex pairs each stem with the line at the same index in endingCodes.
            for (String word : yoWords) {

                // Lines of endingCodes pair with lines of yoWords by index, and an empty line
                // keeps the stem alone. If endingCodes is shorter, an exception is thrown and
                // dataLoaded stays false.
                if (endingCodes[stemIndex].equals("")) {
                    lines.append(word);
                    lines.append(" "); // Split to join
                }
                else {
                    for (char code : endingCodes[stemIndex].toCharArray()) {
                        // A line holding codes 0xb and 0xe produces two words: the bare stem, and
                        // the stem followed by endingTable[2].
                        if (code == 0xb) // the stem alone
                            lines.append(word);

                        else {
                            lines.append(word);
                            // Codes from 0xc up pick an ending. For example, 0xe appends
                            // endingTable[2].
                            lines.append(endingTable[code - 0xc]);
                        }

                        lines.append(" "); // Split to join
                    }
                }

                stemIndex++;
            }
            // Removes the trailing separator. If no word was produced, lastIndexOf returns -1,
            // deleteCharAt throws, and dataLoaded stays false.
            lines.deleteCharAt(lines.lastIndexOf(" "));
            yoWords = lines.toString().split(" "); // Split from join
            lines.setLength(0);

            // Sorted after expansion, because normalizeText binary-searches this array and reads
            // yoPositions at the index it finds.
            Arrays.sort(yoWords, RUSSIAN_ORDER);
            dataLoaded = true;
        }
        catch (Exception ex) {
            dataLoaded = false;
        }
    }


    // Cleans up punctuation, fixes Latin lookalikes in Cyrillic words and restores Ё from the built-in dictionary
    private static String normalizeText(String localText)
    {
        final StringBuilder lines = new StringBuilder(); // Result
        final StringBuilder word = new StringBuilder(); // Current Cyrillic word

        char next;
        String newWord;

        int counter;
        int padSpaces = 1;
        String result;

        // Leading space and trailing spaces so neighbours can always be checked
        final char[] sourceArray = (" " + localText + "    ").toCharArray();
        // For text of length n, the array has n + 5 chars and the loop visits indices 1 to n + 1.
        // That covers the text plus one trailing space, and the space flushes a word at the very
        // end. The pad chars beyond it keep sourceArray[counter + 1] in bounds.
        final int arrayLength = sourceArray.length - padSpaces - 2;

        // isWord is true while Cyrillic letters are being gathered in word; isMod is true from an
        // '&' until the end of the entity.
        boolean isWord = false;
        boolean isMod = false;

        for (counter = padSpaces; counter < arrayLength; counter++) {
            next = sourceArray[counter];

            // Everything from '&' through the first character that is not a Latin letter, digit or
            // '#' becomes one space. That ending character is dropped too, so "&amp;" and "&#12;"
            // each give " ".
            if (next == '&') {
                isMod = true;
                continue;
            } else if (isMod) { // & - start of an HTML entity - &ab; &#12;
                if (!(isLatinLetter(next) || isDigit(next) || next == '#')) {
                    isMod = false;
                    // The entity becomes a space, handled below like any other, so that a pending
                    // Cyrillic word ends before it
                    next = ' ';
                }
            }
            if (!isMod) {
                // Single quotes become an apostrophe
                if ((next == '❛') || (next == '❜') || (next == '‘') || (next == '’')) {
                    next = '\'';
                    sourceArray[counter] = next;
                }

                // An apostrophe not inside a Latin word is a dash
                if (next == '\'' && !isLatinLetter(sourceArray[counter - 1]) && !isLatinLetter(sourceArray[counter + 1])) {
                    next = '—';
                    sourceArray[counter] = next;
                }

                // Quotes and brackets become a dash
                if ((next == '"') || (next == '«') || (next == '»') || (next == '(') || (next == ')') || (next == '\u201e') || (next == '\u201d') || (next == '\u275d') || (next == '\u275e')) {
                    sourceArray[counter] = '—';
                    next = '—';
                }

                // Markup characters become a space
                if ((next == '*') || (next == '^') || (next == '`') || (next == '_') || (next == '#') || (next == '\\') || (next == '/')) {
                    sourceArray[counter] = ' ';
                    next = ' ';
                }

                // Hyphens and dashes:
                // 2010 - Hyphen
                // 2011 - Non-breaking hyphen
                // 2012 - Figure dash
                // 2013 - En dash
                // 2014 - Em dash
                // 2015 - Horizontal bar
                // Between two word characters it is a hyphen, otherwise a dash
                if ((next == '-') || (next == '\u2010') || (next == '\u2011') || (next == '\u2012') || (next == '\u2013') || (next == '\u2014') || (next == '\u2015')) {
                    // The left neighbour is read from sourceArray after earlier conversions, the
                    // right one before its own. For example, кто-то keeps its hyphen, while a '-'
                    // between two spaces becomes an em dash.
                    if (isWordChar(sourceArray[counter - 1]) && isWordChar(sourceArray[counter + 1])) {
                        sourceArray[counter] = '-';
                        next = '-';
                    } else {
                        sourceArray[counter] = '—';
                        next = '—';
                    }
                }

                // 200B - Zero Width Space
                // 200C - Zero Width Non-Joiner
                // 200D - Zero Width Joiner
                if ((next == 8203) || (next == 8204) || (next == 8205)) {
                    continue;
                }

                // … - 2026 - Ellipsis
                if (next == 8230) {
                    sourceArray[counter] = '.';
                    next = '.';
                }

                // Latin lookalikes next to Cyrillic letters become Cyrillic
                if (isLatinLookalike(next) && (isCyrillicLetter(sourceArray[counter - 1]) || isCyrillicLetter(sourceArray[counter + 1]))) {
                    switch (next) {
                        case 'A':
                            next = 'А';
                            sourceArray[counter] = next;
                            break;
                        case 'a':
                            next = 'а';
                            sourceArray[counter] = next;
                            break;
                        case 'C':
                            next = 'С';
                            sourceArray[counter] = next;
                            break;
                        case 'c':
                            next = 'с';
                            sourceArray[counter] = next;
                            break;
                        case 'E':
                            next = 'Е';
                            sourceArray[counter] = next;
                            break;
                        case 'e':
                            next = 'е';
                            sourceArray[counter] = next;
                            break;
                        case 'O':
                            next = 'О';
                            sourceArray[counter] = next;
                            break;
                        case 'o':
                            next = 'о';
                            sourceArray[counter] = next;
                            break;
                        case 'P':
                            next = 'Р';
                            sourceArray[counter] = next;
                            break;
                        case 'p':
                            next = 'р';
                            sourceArray[counter] = next;
                            break;
                        case 'H':
                            next = 'Н';
                            sourceArray[counter] = next;
                            break;
                        case 'K':
                            next = 'К';
                            sourceArray[counter] = next;
                            break;
                        case 'M':
                            next = 'М';
                            sourceArray[counter] = next;
                            break;
                        case 'T':
                            next = 'Т';
                            sourceArray[counter] = next;
                            break;
                        case 'y':
                            next = 'у';
                            sourceArray[counter] = next;
                            break;
                        case 'x':
                            next = 'х';
                            sourceArray[counter] = next;
                            break;
                        case 'X':
                            next = 'Х';
                            sourceArray[counter] = next;
                            break;
                        case 'B':
                            next = 'В';
                            sourceArray[counter] = next;
                            break;
                        default:
                            sourceArray[counter] = next;
                            break;
                    }
                }


                // Characters outside ASCII that are not Cyrillic or known symbols become a space
                if (((next < ' ') || (next > 'z')) &&
                        (next != '\u00f7') && (next != '\u00b0') && (next != '\u00d7') && (next != '\u221a') &&
                        (next != '\u00a2') && (next != '\u00a5') && (next != '\u20ac') && (next != '\u00a3') &&
                        (next != '\u03b1') && (next != '\u03b2') && (next != '\u03b3') && (next != '\u0394') &&
                        (next != '\u03a3') && (next != '\u03bb') && (next != '\u03bc') && (next != '\u03b5') &&
                        (next != '\u03c6') && (next != '\u03c0') && (next != '\u03c9') && (next != '\u03c4') &&
                        (next != '\u03a9') && (next != '\u2116') && (next != '\u00a7') && (next != '$') &&
                        (next != '\u00bd') && (next != '\u2153') && (next != '\u00bc') && (next != '\u2155') &&
                        (next != '\u2159') && (next != '\u2154') && (next != '\u00be') && (next != '\u215b') &&
                        (next != '\u2014') && !isStressedCyrillic(next)) {
                    sourceArray[counter] = ' ';
                    next = ' ';
                }

                // Cyrillic letters are gathered into word, and any other character ends the word.
                if (isStressedCyrillic(next)) {
                    if (!isWord) isWord = true;

                    // Join string
                    word.append(next);
                }
                else {
                    if (isWord) {
                        newWord = word.toString();
                        word.setLength(0); // Only partial clear()
                        // The lookup runs only when the built-in list is loaded and Main.speakEe
                        // is on. The word is searched in lowercase, but the letter is replaced in
                        // its original case: 'Е' becomes 'Ё', and any other letter becomes 'ё'.
                        if (dataLoaded && Main.speakEe) {

                            final int yoIndex = Arrays.binarySearch(yoWords, newWord.toLowerCase(), RUSSIAN_ORDER);
                            if (yoIndex >= 0) {
                                final char[] chars = newWord.toCharArray();
                                chars[yoPositions[yoIndex]] = chars[yoPositions[yoIndex]] == 'Е' ? 'Ё' : 'ё';
                                newWord = new String(chars);
                            }
                        }
                        // Each finished word is surrounded by spaces so the final chain can match
                        // phrases such as " черно- " at word boundaries. Every other character,
                        // Latin letters included, is appended one by one.
                        lines.append(' ');
                        lines.append(newWord);
                        lines.append(' ');

                        isWord = false;
                    }
                    lines.append(next);
                }
            }
        }
        result = lines.toString();
        lines.setLength(0); // Only partial clear()
        // Trace for черно-белый: the words come out as " черно - белый ", " -" becomes "-", "
        // черно- " becomes " чёрно- ", and "- " becomes "-", giving " чёрно-белый ". Next, a run
        // of marks around ?, !, :, ;, . or , collapses to one mark, so ?! after a word becomes a
        // single ?. Then every mark is padded with spaces, a padded mark between digits is glued
        // back so 3 . 14 gives 3.14, and the spaced abbreviations are spelled out.
        return result.replaceAll("[=][=]+", " ").replaceAll("[ ]{2,}", " ").replace(" -", "-")
                .replace(" Черно- ", " Чёрно- ")
                .replace(" черно- ", " чёрно- ")
                .replace(" Зелено- ", " Зелёно- ")
                .replace(" зелено- ", " зелёно- ")
                .replace(" Желто- ", " Жёлто- ")
                .replace(" желто- ", " жёлто- ")
                .replace(" Темно- ", " Тёмно- ")
                .replace(" темно- ", " тёмно- ")
                .replace(" Все- ", " Всё- ")
                .replace(" все- ", " всё- ")
                .replace(" В чем- ", " В чём- ")
                .replace(" в чем- ", " в чём- ")
                .replace(" О чем- ", " О чём- ")
                .replace(" о чем- ", " о чём- ")
                .replace(" На чем- ", " На чём- ")
                .replace(" на чем- ", " на чём- ").replace("- ", "-")
                .replaceAll("[— ,;:.!]*[?][ ,;:.!?]*", "? ").replaceAll("[— ,;:.]*[!][ ,;:.!]*", "! ")
                .replaceAll("[— ,;.]*[:][ ,;:.]*", ": ").replaceAll("[— ,.]*[;][ ,;.]*", "; ")
                .replaceAll("[— ,]*[.][ ,.]*", ". ").replaceAll("[— ]*[,][ ,]*", ", ")
                .replaceAll("[ ]*[—][— ]*", " — ").replaceAll("[. ]*[]][ .]*", "]. ").replace(",", " , ")
                .replace(".", " . ").replace("!", " ! ").replace("?", " ? ").replace(":", " : ").replace(";", " ; ")
                .replace("—", " — ").replaceAll("[ ]{2,}", " ")
                .replaceAll("(\\d)[ ]([.,:])[ ](\\d)", "$1$2$3")
                .replace(" т . е . ", " то есть . ")
                .replace(" Т . е . ", " То есть . ")
                .replace(" и т . д . ", " и так далее . ")
                .replace(" И т . д . ", " И так далее . ")
                .replace(" и т . п . ", " и тому подобное . ")
                .replace(" И т . п . ", " И тому подобное . ")
                .replace(" и др . ", " и другие . ")
                .replace(" И др . ", " И другие . ")
                .replace(" т . к . ", " так как . ")
                .replace(" Т . к . ", " Так как . ")
                .replace(" до н . э . ", " до нашей эры . ")
                .replace(" н . э . ", " нашей эры . ");
    }


    // Text passed to TTS may be different from what has been typed.
    static String processText(String localText) {

        if (Main.locale != null) isRussian = Main.locale.equals(new Locale("rus", "RUS", ""));

        String result = localText;
        // The input is recorded before any change, and the output at the end, for joinLines.
        recentInputs = pushHistory(result, recentInputs);

        // Newlines and carriage returns become spaces, and the text gets a space at each end. Keys
        // and patterns written with surrounding spaces can then match at the very start and end.
        result = " " + result.replace("\n"," ").replace("\r"," ") + " ";
        result = result.replaceAll("[ ]{2,}", " "); // No possible 2 or more spaces
        // Regex rules apply to every language and run first, on the text before any normalization.
        if (regexLoaded) result = applyRegexReplacements(result);

        if (isRussian) {
            result = normalizeText(result);

            // Without phrase pairs, Cyrillic is still lowercased here, so the later steps see the
            // same case either way.
            if (!replaceLoaded || (null == replaceKeys))
                result = lowercaseCyrillic(result);
            else
                result = applyReplacementsSorted(result);

            // By this point the Cyrillic text is lowercase, so a yoKeys entry that contains a
            // Cyrillic capital cannot match.
            if (yoLoaded) result = restoreYo(result);
            // Remove the space before punctuation, then capitalize sentences
            result = capitalizeSentences(result
                    .replace(" ,",",")
                    .replace(" .",".")
                    .replace(" !","!")
                    .replace(" ?","?")
                    .replace(" :",":")
                    .replace(" ;",";")
                    .replace("—", " — ")
                    .replaceAll("[ ]{2,}", " ")); // No possible 2 or more spaces

        } else if (replaceLoaded && (null != replaceKeys)) {

            // Other languages get only the phrase pairs. Punctuation is padded the way
            // loadLexiconFile pads keys, and numbers split by a padded mark, such as 3 . 14, are
            // joined back into 3.14.
            result = (" " + result + " ") // Own replacements for non-Russian speech
                    .replace("…", " … ")
                    .replace("—", " — ")
                    .replace(",", " , ")
                    .replace(".", " . ")
                    .replace("!", " ! ")
                    .replace("?", " ? ")
                    .replace(":", " : ")
                    .replace(";", " ; ")
                    .replaceAll("[ ]{2,}", " ") // No possible 2 or more spaces
                    .replaceAll("(\\d)[ ]([.,:])[ ](\\d)", "$1$2$3"); // Glue '23 . 07 . 2015'

            // Each key is replaced twice because one pass misses a match that shares a space with
            // the previous match. With key " la " and value " X ", the text " la la " becomes " X
            // la " after the first pass and " X X " after the second.
            for (int i = 0, len = replaceKeys.length; i < len; i++)
                result = result.replace(replaceKeys[i], replaceValues[i]).replace(replaceKeys[i], replaceValues[i]); // 2 times for overlapping occurrences

            // Spaces before punctuation are removed again and the em dash is padded, matching the
            // Russian branch.
            result = result
                    .replace(" ,",",")
                    .replace(" .",".")
                    .replace(" !","!")
                    .replace(" ?","?")
                    .replace(" :",":")
                    .replace(" ;",";")
                    .replace("—", " — ")
                    .replaceAll("[ ]{2,}", " "); // No possible 2 or more spaces
        }

        if (isRussian) result = stripNonSpeech(result);
        else if (Main.showDots) result = (result.trim() + "\n").replace(".\n", ""); // Drop the final dot

        // The output is recorded after every step, including the trimming above.
        recentOutputs = pushHistory(result, recentOutputs);
        return result;
    }


    /**
     * Keys that contain a capital letter run first, while the text still has its capitals, because
     * lowercaseCyrillic would remove them. Keys equal to their own lowercase form run after
     * lowercasing. Within each group, the sorted key order is kept.
     */
    private static String applyReplacementsSorted(String localText) {
        String result = localText;

        // Keys with capital letters are applied before lowercasing
        for (int i = 0, len = replaceKeys.length; i < len; i++) {
            if (!replaceKeys[i].toLowerCase().equals(replaceKeys[i])) {
                result = result.replace(replaceKeys[i], replaceValues[i]);

                // Once more for keys with punctuation
                if (replaceKeys[i].contains(",") || replaceKeys[i].contains(".") || replaceKeys[i].contains("!") || replaceKeys[i].contains("?") || replaceKeys[i].contains(":") || replaceKeys[i].contains(";"))
                    result = result.replace(replaceKeys[i], replaceValues[i]);
            }
        }

        result = lowercaseCyrillic(result);

        // Lowercase keys are applied after lowercasing
        for (int i = 0, len = replaceKeys.length; i < len; i++) {
            if (replaceKeys[i].toLowerCase().equals(replaceKeys[i])) {
                result = result.replace(replaceKeys[i], replaceValues[i]);
                if (replaceKeys[i].contains(",") || replaceKeys[i].contains(".") || replaceKeys[i].contains("!") || replaceKeys[i].contains("?") || replaceKeys[i].contains(":") || replaceKeys[i].contains(";"))
                    result = result.replace(replaceKeys[i], replaceValues[i]);
            }
        }

        return result;
    }


    private static String applyRegexReplacements(String result) {
        // processText calls this only while regexLoaded is true, when both arrays are set. An
        // invalid pattern makes replaceAll throw PatternSyntaxException out of processText.
        final int len = regexPatterns.length;
        if (len <= 0) return result;

        // Rules run in file order, each on the output of the one before, so a later pattern can
        // match text that an earlier replacement produced.
        for (int i = 0; i < len; i++)
            result = result.replaceAll(regexPatterns[i], regexReplacements[i]);

        return result;
    }


    /**
     * Only Cyrillic letters are lowered; Latin letters, digits and symbols are copied unchanged,
     * so Москва NASA becomes москва NASA.
     */
    private static String lowercaseCyrillic(String result) {
        final StringBuilder lines = new StringBuilder();
        final char[] sourceArray = result.toCharArray();

        char next;

        for (int counter = 0; counter < sourceArray.length; counter++) {
            next = sourceArray[counter];

            if (isCyrillicLetter(next)) next = Character.toLowerCase(next);
            lines.append(next);

        }
        result = lines.toString();
        lines.setLength(0); // Only partial clear()
        return result;
    }


    private static String capitalizeSentences(String localText) // Capitalize the first letter of each sentence
    {
        final StringBuilder lines = new StringBuilder();

        int pos;
        boolean dotPassed = true; // Caps first

        // Fill leading and safe space
        final char[] sourceArray = ("  " + localText + "    ").toCharArray();
        // The loop covers exactly the original characters, from index 2 up to the four trailing
        // pad spaces, so no padding reaches the output.
        final int arrayLength = sourceArray.length - 4;

        for (pos = 2; pos < arrayLength; pos++) {
            // The first word character after a sentence mark is uppercased and clears the flag,
            // even when it is a digit. In глава. 2 шага, the 2 takes the flag, so шага stays
            // lowercase.
            if (dotPassed && isWordChar(sourceArray[pos])) {
                sourceArray[pos] = Character.toUpperCase(sourceArray[pos]);
                dotPassed = false;
            }
            // A colon also counts as a sentence end, so the word after it is capitalized.
            if ((sourceArray[pos] == ':') || (sourceArray[pos] == '.') || (sourceArray[pos] == '?') || (sourceArray[pos] == '!'))
                dotPassed = true;

            lines.append(sourceArray[pos]);
        }

        return lines.toString();
    }


    /**
     * Copies the text and replaces each Cyrillic word found in yoKeys with its value; every other
     * character is copied unchanged. A word is checked when the next non-Cyrillic character
     * arrives.
     */
    private static String restoreYo(String localText) {
        final StringBuilder lines = new StringBuilder(); // Result
        final StringBuilder word = new StringBuilder(); // Current Cyrillic word

        boolean isWord = false;
        String newWord;

        for (char next : localText.toCharArray()) {
            if (isStressedCyrillic(next)) {
                if (!isWord) isWord = true;

                // Join string
                word.append(next);
            } else {
                if (isWord) {
                    newWord = word.toString();
                    word.setLength(0); // Only partial clear()

                    // The match is exact, using the word's case as it stands. This relies on
                    // yoKeys being sorted by RUSSIAN_ORDER, which loadLexiconFile does.
                    final int yoIndex = Arrays.binarySearch(yoKeys, newWord, RUSSIAN_ORDER);
                    if (yoIndex >= 0) newWord = yoValues[yoIndex];
                    lines.append(newWord);
                    isWord = false;
                }
                lines.append(next);
            }
        }
        return lines.toString();
    }

    // Drops leading characters before the first word character and everything after the last spoken character
    private static String stripNonSpeech(String localText)
    {
        String result = localText;
        // Empty input is returned unchanged.
        if (result.isEmpty()) return result;

        final StringBuilder lines = new StringBuilder();

        int lastSpoken = 0;
        boolean started = false;
        // length is one more than the number of characters kept so far. lastSpoken therefore ends
        // as the count of kept characters up to and including the last spoken one.
        int length = 1;

        // Spoken characters are Cyrillic letters and the stress mark, Latin letters and
        // apostrophes, any Unicode digit, '?', '!', and '.' only when Main.showDots is false.
        for (char next : result.toCharArray()) {
            // Leading characters that are dropped below never count as spoken.
            if ((started || isWordChar(next)) && (isStressedCyrillic(next) ||
                    isLatinLetter(next) ||
                    Character.isDigit(next) || next == '?' || next == '!' ||
                    (!Main.showDots && next == '.'))) {
                lastSpoken = length;
            }

            if (!started) {
                // Characters before the first word character are skipped, so leading spaces and
                // punctuation are removed.
                if (!isWordChar(next)) continue;
                started = true;
            }

            lines.append(next);
            length++;
        }

        // Cutting to lastSpoken drops trailing commas, dashes and spaces, and also dots when
        // Main.showDots is true. Да, — becomes Да, and with Main.showDots false Да. stays Да. Text
        // with no word character gives an empty string.
        lines.setLength(lastSpoken);
        return lines.toString();
    }
}
