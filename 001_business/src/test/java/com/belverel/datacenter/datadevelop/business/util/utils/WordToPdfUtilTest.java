/*
 * Round-trips a document through WordToPdfUtil. It builds a one-paragraph .docx in a temporary
 * directory with Apache POI, converts it to PDF, then reads the PDF back with PDFBox and checks
 * that the paragraph text survived.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.junit.jupiter.api.io.TempDir;

class WordToPdfUtilTest {

    @Test
    void convertsDocxToPdfWithItsText(@TempDir Path dir) throws Exception {
        File word = dir.resolve("report.docx").toFile();
        // The try block must end before conversion, so the .docx is fully written and its stream
        // closed when wordToPdf reads the file.
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(word)) {
            document.createStyles();
            // Word 保存的文档都带页面设置
            CTSectPr section = document.getDocument().getBody().addNewSectPr();
            // Page size and margins are in twentieths of a point, as WordprocessingML defines
            // them, so 1440 gives one inch on each side.
            section.addNewPgSz().setW(BigInteger.valueOf(11906));
            section.getPgSz().setH(BigInteger.valueOf(16838));
            CTPageMar margin = section.addNewPgMar();
            margin.setTop(BigInteger.valueOf(1440));
            margin.setBottom(BigInteger.valueOf(1440));
            margin.setLeft(BigInteger.valueOf(1440));
            margin.setRight(BigInteger.valueOf(1440));
            document.createParagraph().createRun().setText("Quarterly data report");
            document.write(out);
        }
        File pdf = dir.resolve("report.pdf").toFile();
        WordToPdfUtil.wordToPdf(word.getPath(), pdf.getPath());
        // The check uses contains, so line breaks or other text around the paragraph in the
        // extracted text do not affect it.
        try (PDDocument document = PDDocument.load(pdf)) {
            assertTrue(new PDFTextStripper().getText(document).contains("Quarterly data report"));
        }
    }
}
