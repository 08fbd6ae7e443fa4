/*
 * Deletes app files in the background in one of two modes chosen at construction. Mode 0 removes
 * numbered banner images starting at a given number; any other mode removes logo files whose names
 * are absent from a given JSON text. Neither mode reports back: onPostExecute takes no action for
 * mode 0 and defers to AsyncTask otherwise.
 */
package com.syvivio.upixarena.Controllers;

import android.content.Context;
import android.os.AsyncTask;

import text.BannerNames;

import java.io.File;

public final class FileCleanupTask extends AsyncTask {
    public final int mode;
    public final Context context;

    public FileCleanupTask(Context context,int mode) {
        super();
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (mode) {
            case 0: {
                Integer[] fileNumbers = (Integer[]) params;
                int fileNumber = fileNumbers[0];
                int continueFlag = 1;
                boolean result = true;
                // Walks upward from the start number and stops at the first missing file: with
                // banners 3, 4 and 5 present and a start of 3, it deletes 3 to 5 and stops at 6.
                while (continueFlag != 0) {
                    File currentFile = new File(context.getFilesDir(), BannerNames.fileName("banner",fileNumber,".jpg"));
                    if (currentFile.exists()) {
                        try {
                            result = currentFile.delete();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else continueFlag = 0;
                    fileNumber += 1;
                }
                // Only the outcome of the last delete survives, and true is returned when the
                // first file is already missing.
                return result;
            }

            default: //logo cleanup
            {
                // The first element is the JSON text naming the logos to keep.
                String[] monBoncoinJsonArray = (String[]) params;
                File path = context.getFilesDir();
                File[] logoFiles = path.listFiles(new LogoFileFilter());
                for (File cleanupFile : logoFiles) {
                    // A logo is kept when its name without ".logo" appears in quotes, e.g.
                    // "abc.logo" stays if the text contains "\"Abc\"" (logos are saved lower-cased).
                    if (!monBoncoinJsonArray[0].toLowerCase().contains("\"" + cleanupFile.getName().replace(".logo", "") + "\"")) {
                        try {
                            cleanupFile.delete();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return Boolean.TRUE;
        }

    }

    @Override
    public void onPostExecute(Object taskResult) {
        switch (mode) {
            case 0: {
                Boolean result = (Boolean) taskResult;
                break;
            }

            default:
                super.onPostExecute(taskResult);
                break;
        }

    }
}
