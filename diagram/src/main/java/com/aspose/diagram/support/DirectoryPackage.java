/*
 * Writes the fonts and images gathered by PackageContext as separate files into one directory when
 * save is called. Nothing is written, and no directory is created, when both collections are
 * empty. Each file is named by the last segment of its part name, so any base path inside the name
 * is dropped and all files land flat in the directory.
 */
package com.aspose.diagram.support;


import java.util.Collection;

public class DirectoryPackage extends PackageContext {

    private String directory;

    public DirectoryPackage(String directory, String basePath) {
        super(basePath);
        this.directory = directory;
    }

    @Override
    public void save() throws Exception {
        if (getFontTable().size() <= 0 && getImages().size() <= 0) {
            return;
        }
        if (!Directory.exists(directory)) {
            Directory.create(directory);
        }

        // save fonts
        for (Object key : getFontTable().keys()) {
            String fontPath = Path.combine(directory, Path.getFileName((String) key));
            CharTable fontTable = (CharTable) getFontTable().get(key);

            // FileStream.CREATE is used, so an existing file with the same name is replaced, and
            // the finally block closes the stream even when writing fails.
            FileStream fs = new FileStream(fontPath, FileStream.CREATE);
            try {
                fontTable.write(fs, true, false);
            } finally {
                if (fs != null) {
                    fs.close();
                }
            }
        }

        // save images
        for (CachedImage imageRef : (Collection<CachedImage>) getImages().values()) {
            String imagePath = Path.combine(directory, Path.getFileName(imageRef.getName()));
            FileStream fs = new FileStream(imagePath, FileStream.CREATE);
            try {
                fs.write(imageRef.getData(), 0, imageRef.getData().length);
            } finally {
                if (fs != null) {
                    fs.close();
                }
            }
        }
    }
}
