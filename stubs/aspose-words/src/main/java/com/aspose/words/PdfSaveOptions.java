package com.aspose.words;

/**
 * 替身（stubs/aspose-words）：代替 Aspose.Words 的 com.aspose.words.PdfSaveOptions，
 * 作为 Document.save 的 PDF 保存选项，WordToPdfUtil 不设置任何选项。
 */
public class PdfSaveOptions {
}
