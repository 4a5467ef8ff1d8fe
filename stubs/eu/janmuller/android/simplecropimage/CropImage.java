// Stand-in for the simplecropimage library's CropImage (eu.janmuller.android.simplecropimage, a patched
// copy with setLang), which no registry here serves. Only setLang is called: it keeps the texts of the
// crop screen's cancel and done buttons.
package eu.janmuller.android.simplecropimage;

public class CropImage {
    static String cancelText = "Cancel";
    static String doneText = "Done";

    public static void setLang(String cancel, String done) {
        cancelText = cancel;
        doneText = done;
    }
}
