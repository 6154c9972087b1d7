/*
 * Converts a Word document file to PDF with the Aspose.Words library, and includes a main that
 * runs one fixed conversion.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import com.aspose.words.Document;
import com.aspose.words.PdfSaveOptions;

public class WordToPdfUtil {
    public static void main(String[] args) throws Exception {
        String wordFile = "D:\\file\\temp\\testwps.docx";
        String pdfFile = "D:\\file\\temp\\testwps.pdf";
        WordToPdfUtil.wordToPdf(wordFile, pdfFile);
    }
    public static void wordToPdf(String wordFile, String pdfFile) throws Exception {
        // Loading and saving both throw on failure, and those exceptions propagate to the caller.
        // PdfSaveOptions is left at its defaults.
        Document wordDoc = new Document(wordFile);
        PdfSaveOptions pso = new PdfSaveOptions();
        wordDoc.save(pdfFile, pso);
    }


}
