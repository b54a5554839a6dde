package com.miterix.utils;

import com.miterix.models.ImageModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageData {
    public static ArrayList<ImageModel> imageData;
    private static File[] listFile;

    /**
     * Rebuilds the static imageData from the .png and .jpg files in folderName under file.
     */
    public void initialize(String folderName, File file) {
        // File(parent, child) resolves the leading "/" under file, not at the filesystem root.
        File externalDir = new File(file, "/" + folderName);
        // Reset before the directory check, so a missing folder leaves an empty list rather than
        // the previous contents.
        imageData = new ArrayList<>();

        if (externalDir.isDirectory()) {
            listFile = externalDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // endsWith is case-sensitive, so ".PNG" and ".jpeg" files are skipped.
                    return name.endsWith(".png") || name.endsWith(".jpg");
                }
            });
            // File-name order: the numbered pages first, the end page a.jpg last.
            Arrays.sort(listFile);

            for (int i = 0; i < listFile.length; i++) {
                ImageModel model = new ImageModel();
                model.setImagePath(listFile[i].getAbsolutePath());
                model.setImageName(listFile[i].getName());
                imageData.add(model);
            }
        }
    }

    /*Image path and file name pair*/
    public static final class Data {
        public final String path, imageFilename;

        private Data(String path, String imageFilename) {
            this.path = path;
            this.imageFilename = imageFilename;
        }
    }
}
