/*
 * Measures how many bytes a directory holds, formats byte counts for display and copies files.
 * getDirectorySize adds up file lengths by recursing into subdirectories. copyFile streams the
 * source into the destination and reports success as a boolean.
 */
package com.talnotia.xcsafe.butil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Returns 0 for null, for anything that is not a directory, and for a directory that cannot be
     * listed. For each subdirectory it adds the entry's own length plus the size of its contents.
     */
    public static long getDirectorySize(File file) {
        long size = 0;
        if (file == null) {
            return 0L;
        }

        if (!file.isDirectory()) {
            return 0L;
        }

        File[] fileList = file.listFiles();
        if (fileList == null) {
            return 0L;
        }
        //遍历子目录
        for (File temp : fileList) {
            if (temp.isFile()) {
                size = size + temp.length();
            }else if (temp.isDirectory()) {
                size = size + temp.length()
                        + getDirectorySize(temp);
            }
        }
        return size;
    }

    /**
     * Units step by 1024 and use two decimals, so 1536 becomes "1.50KB" and 5242880 becomes
     * "5.00MB". Counts below 1024 print as whole bytes, and the largest unit is labelled "G".
     */
    public static String formatSize(long size) {
        String sizeString;
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            sizeString = size + "B";
        } else if (size < 1024 * 1024) {
            sizeString = df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            sizeString = df.format(size / (1024.0 * 1024)) + "MB";
        } else {
            sizeString = df.format(size / (1024.0 * 1024 * 1024)) + "G";
        }
        return sizeString;
    }

    /**
     * Creates the destination's missing parent directories first. Any exception, such as a missing
     * source or a dst whose parent is null, returns false. Try-with-resources closes both streams.
     */
    public static boolean copyFile(String src, String dst) {
        try	{
            int byteread = 0;

            File temp = new File(dst);
            File parent = temp.getParentFile();
            if(!parent.exists()){
                parent.mkdirs();
            }

            try (InputStream is=new FileInputStream(src); //读入原文件
                 OutputStream os=new FileOutputStream(dst)) {
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and the loop ends on any count that is not
                // positive.
                while ( (byteread = is.read(buffer)) > 0) {
                    os.write(buffer, 0, byteread);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
