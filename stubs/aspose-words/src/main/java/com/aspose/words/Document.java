package com.aspose.words;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 替身（stubs/aspose-words）：代替 Aspose.Words 的 com.aspose.words.Document，
 * 只含 WordToPdfUtil 调用的成员；读取 .docx 并交给 Apache POI + xdocreport 转成 PDF。
 */
public class Document {

    private final XWPFDocument document;

    public Document(String fileName) throws Exception {
        try (InputStream in = new FileInputStream(fileName)) {
            this.document = new XWPFDocument(in);
        }
    }

    /**
     * saveOptions is ignored here, unlike Aspose.Words, which applies the given PdfSaveOptions.
     */
    public void save(String fileName, PdfSaveOptions saveOptions) throws Exception {
        try (OutputStream out = new FileOutputStream(fileName)) {
            PdfConverter.getInstance().convert(document, out, PdfOptions.create());
        }
    }
}
