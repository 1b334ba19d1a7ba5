package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the missing PDFWriter of the android-pdfwriter library (the library is not served):
 * builds a PDF 1.4 document as an ASCII string. Pages have the size given to the constructor, in
 * points; newPage() opens a page, endPage() closes it, addText and addImage draw on the open page
 * (the origin is the bottom left corner), and asString() closes any open page and returns the
 * whole document. Text is set in the standard Courier font (no font is embedded); characters
 * outside Latin-1 become '?'.
 */
public class PDFWriter {

    public final int pageWidth;
    public final int pageHeight;

    /** Content streams of the closed pages. */
    private final List<String> pages = new ArrayList<>();
    /** Names of the images each closed page uses. */
    private final List<List<XObjectImage>> pageImages = new ArrayList<>();
    private StringBuilder content;
    private List<XObjectImage> images;
    private int imageCount;

    public PDFWriter(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /** Opens a new page, closing the open one first. */
    public void newPage() {
        endPage();
        content = new StringBuilder();
        images = new ArrayList<>();
    }

    /** Closes the open page, if any. */
    public void endPage() {
        if (content != null) {
            pages.add(content.toString());
            pageImages.add(images);
            content = null;
            images = null;
        }
    }

    private void ensurePage() {
        if (content == null)
            newPage();
    }

    /** Writes text with its baseline starting at (left, bottom), in points. */
    public void addText(int left, int bottom, int fontSize, String text) {
        ensurePage();
        content.append("BT /F1 ").append(fontSize).append(" Tf ").append(left).append(' ').append(bottom)
                .append(" Td (").append(escape(text)).append(") Tj ET\n");
    }

    /** Draws the bitmap scaled to width x height points, its bottom left corner at (left, bottom). */
    public void addImage(int left, int bottom, int width, int height, Bitmap bitmap) {
        ensurePage();
        XObjectImage image = new XObjectImage("Im" + (++imageCount), bitmap);
        images.add(image);
        content.append("q ").append(width).append(" 0 0 ").append(height).append(' ').append(left).append(' ')
                .append(bottom).append(" cm /").append(image.name).append(" Do Q\n");
    }

    /** A PDF string literal's content: \ ( ) escaped, Latin-1 beyond ASCII as octal escapes. */
    static String escape(String text) {
        StringBuilder s = new StringBuilder(text.length() + 8);
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '\\' || c == '(' || c == ')') {
                s.append('\\').append(c);
            } else if (c == '\t') {
                s.append("    ");
            } else if (c < 32) {
                s.append(' ');
            } else if (c < 127) {
                s.append(c);
            } else if (c >= 160 && c <= 255) {
                s.append(String.format(Locale.ROOT, "\\%03o", (int) c));
            } else {
                s.append('?');
            }
        }
        return s.toString();
    }

    /** Closes the open page and returns the document. A document without pages gets one empty page. */
    public String asString() {
        endPage();
        if (pages.isEmpty()) {
            pages.add("");
            pageImages.add(new ArrayList<XObjectImage>());
        }
        // Objects: 1 catalog, 2 page tree, 3 font, then for each page: page, content, its images.
        List<String> bodies = new ArrayList<>();
        bodies.add("<< /Type /Catalog /Pages 2 0 R >>");
        bodies.add(null); // the page tree, once the page numbers are known
        bodies.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            int pageObject = bodies.size() + 1;
            List<XObjectImage> pageImageList = pageImages.get(p);
            StringBuilder xObjects = new StringBuilder();
            for (int k = 0; k < pageImageList.size(); k++)
                xObjects.append('/').append(pageImageList.get(k).name).append(' ').append(pageObject + 2 + k).append(" 0 R ");
            kids.append(pageObject).append(" 0 R ");
            bodies.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight + "] /Contents "
                    + (pageObject + 1) + " 0 R /Resources << /Font << /F1 3 0 R >>"
                    + (xObjects.length() > 0 ? " /XObject << " + xObjects + ">>" : "") + " >> >>");
            String stream = pages.get(p);
            bodies.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
            for (XObjectImage image : pageImageList)
                bodies.add(image.asObjectBody());
        }
        bodies.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[bodies.size()];
        for (int k = 0; k < bodies.size(); k++) {
            offsets[k] = pdf.length();
            pdf.append(k + 1).append(" 0 obj\n").append(bodies.get(k)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(bodies.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(bodies.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
