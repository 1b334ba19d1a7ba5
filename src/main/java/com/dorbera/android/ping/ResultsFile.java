package com.dorbera.android.ping;

import com.dorbera.android.TaskData;

import java.util.List;

import crl.android.pdfwriter.PDFWriter;

/**
 * The result pages as a document, for Main.saveResults: plain text, or a PDF (through PDFWriter)
 * on A4 or US Letter pages with the long lines wrapped.
 */
public final class ResultsFile {

    private ResultsFile() {
    }

    /** Each page's title, then its text, pages separated by a blank line. */
    public static String asText(List<TaskData> results) {
        StringBuilder s = new StringBuilder();
        for (TaskData result : results) {
            s.append(result.title).append('\n').append(result.text).append("\n\n");
        }
        return s.toString();
    }

    /** The same content as a PDF document (ASCII text), one result after the other. */
    public static String asPdf(List<TaskData> results, boolean a4) {
        final int pageWidth = a4 ? 595 : 612;
        final int pageHeight = a4 ? 842 : 792;
        final int margin = 50;
        final int fontSize = 10;
        final int titleSize = 14;
        final int lineHeight = 12;
        // Courier is 0.6 em wide: 6 points a character at 10 points.
        final int columns = (pageWidth - 2 * margin) / 6;

        PDFWriter pdf = new PDFWriter(pageWidth, pageHeight);
        pdf.newPage();
        int y = pageHeight - margin;
        for (TaskData result : results) {
            if (y - titleSize - lineHeight < margin) {
                pdf.newPage();
                y = pageHeight - margin;
            }
            pdf.addText(margin, y - titleSize, titleSize, result.title);
            y -= titleSize + lineHeight;
            for (String line : String.valueOf(result.text).split("\n", -1)) {
                do {
                    String part = line.length() > columns ? line.substring(0, columns) : line;
                    line = line.substring(part.length());
                    if (y - lineHeight < margin) {
                        pdf.newPage();
                        y = pageHeight - margin;
                    }
                    y -= lineHeight;
                    pdf.addText(margin, y, fontSize, part);
                } while (!line.isEmpty());
            }
            y -= lineHeight;
        }
        return pdf.asString();
    }
}
