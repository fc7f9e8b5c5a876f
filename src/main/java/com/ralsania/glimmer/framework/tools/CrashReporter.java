/*
 * Makes itself the process's default uncaught-exception handler on the first getInstance, writes
 * each crash's stack trace and causes to a private ".stacktrace" file, then passes the exception
 * to the handler that was installed before. On a later run, prepareReport or reportCrash joins
 * device build data and the stored traces into one text report, deletes the trace files and keeps
 * the text in GlimmerManager.errorReport. reportCrash also opens sendErrorReportActivity when
 * traces were found. Build data is captured once, in the constructor.
 */
package com.ralsania.glimmer.framework.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ralsania.glimmer.display.activity.sendErrorReportActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Random;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Activity activity;
    /**
     * The handler that was in place before this one, called after each crash is written so normal
     * crash handling still happens.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashReporter instance;

    private CrashReporter() {
        // The previous handler is saved before replacing it; reversing these lines would save this
        // object and lose the chain.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        collectBuildInfo();
    }

    /**
     * Writes through the activity set by reportCrash or prepareReport, else through the app's
     * context. Any failure is swallowed so the crash still reaches the previous handler.
     */
    private void writeStackTrace(String infos) {
        Random generator = new Random();
        // A random number from 0 to 99998 names the file, so separate crashes usually land in
        // separate files; a repeated name replaces the older file, since MODE_PRIVATE truncates
        // it.
        String fileName = "stack-"
                + Integer.toString(generator.nextInt(99999)) + ".stacktrace";
        try {
            Context target = activity != null ? activity : GlimmerManager.getInstance().context;
            FileOutputStream trace = target.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            trace.write(infos.getBytes());
            trace.close();
        } catch (Exception e) {
        } catch (Error ex) {
        }
    }

    public static CrashReporter getInstance() {
        if (instance == null)
            instance = new CrashReporter();
        return instance;
    }

    private long getAvailableInternalBytes() {
        File path = Environment.getDataDirectory();
        android.os.StatFs stat = new android.os.StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free space is the block count times the block size, e.g. 1000 blocks of 4096 bytes give
        // 4096000 bytes; the product is taken in long.
        return availableBlocks * blockSize;
    }

    private long getTotalInternalBytes() {
        File path = Environment.getDataDirectory();
        android.os.StatFs stat = new android.os.StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * One "label : value" line per build field, followed by total and free internal storage in
     * bytes.
     */
    private String buildDeviceInfo() {
        String infos = "Phone Model : " + this.phoneModel + "\n";
        infos += "Android Version : " + this.androidVersion + "\n";
        infos += "Board : " + this.board + "\n";
        infos += "Brand : " + this.brand + "\n";
        infos += "Device : " + this.device + "\n";
        infos += "Display : " + this.display + "\n";
        infos += "Finger Print : " + this.fingerprint + "\n";
        infos += "Host : " + this.host + "\n";
        infos += "ID : " + this.buildId + "\n";
        infos += "Model : " + this.model + "\n";
        infos += "Product : " + this.product + "\n";
        infos += "Tags : " + this.tags + "\n";
        infos += "Time : " + this.buildTime + "\n";
        infos += "Type : " + this.buildType + "\n";
        infos += "User : " + this.user + "\n";
        infos += "Total Internal memory : " + getTotalInternalBytes() + "\n";
        infos += "Available Internal memory : " + getAvailableInternalBytes()
                + "\n";
        return infos;
    }

    private String[] listStackTraceFiles() {
        File dir = new File(activity.getFilesDir().getAbsolutePath());
        // Try to create the files folder if it doesn't exist
        dir.mkdir();
        // Filter for ".stacktrace" files
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };
        // Only names ending in ".stacktrace" are returned, the files writeStackTrace creates.
        String[] result = dir.list(filter);
        LogManager.getInstance().logEntry("Error reporter", "found " + result.length + " error files");
        return result;
    }

    String phoneModel;
    String androidVersion;
    String board;
    String brand;
    String device;
    String display;
    String fingerprint;
    String host;
    String buildId;
    String model;
    String product;
    String tags;
    long buildTime;
    String buildType;
    String user;

    /**
     * Copies the static android.os.Build values once, so every report from this instance shows the
     * same data; phoneModel and model both hold MODEL.
     */
    void collectBuildInfo() {
        phoneModel = android.os.Build.MODEL;
        androidVersion = android.os.Build.VERSION.RELEASE;
        board = android.os.Build.BOARD;
        brand = android.os.Build.BRAND;
        device = android.os.Build.DEVICE;
        display = android.os.Build.DISPLAY;
        fingerprint = android.os.Build.FINGERPRINT;
        host = android.os.Build.HOST;
        buildId = android.os.Build.ID;
        model = android.os.Build.MODEL;
        product = android.os.Build.PRODUCT;
        tags = android.os.Build.TAGS;
        buildTime = android.os.Build.TIME;
        buildType = android.os.Build.TYPE;
        user = android.os.Build.USER;
    }

    /**
     * Opens the report screen only when prepareReport found stored traces; otherwise nothing is
     * shown and false is returned.
     */
    public boolean reportCrash(Activity activity) {
        this.activity = activity;
        if (prepareReport(activity)) {
            Intent intent = new Intent(this.activity,
                    sendErrorReportActivity.class);
            this.activity.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the error report from the device information and up to six stored
     * stack traces, deletes the trace files and keeps the report in GlimmerManager.
     *
     * @return true if any stack trace file was found
     */
    public boolean prepareReport(Activity activity) {
        this.activity = activity;
        try {

            String reportContent = "Error Report collected on : "
                    + new Date().toString();
            reportContent += "\n";
            reportContent += "\n";
            reportContent += "Informations :";
            reportContent += "\n";
            reportContent += "==============";
            reportContent += "\n";
            reportContent += "\n";
            reportContent += buildDeviceInfo();
            reportContent += "\n\n";
            reportContent += "\n\n\n\n\n\n";
            reportContent += "==============================================\n ";
            reportContent += "     ****ERROR REPORT****\n ";
            reportContent += GlimmerManager.appName + " version ["
                    + GlimmerManager.version + "] \n";
            reportContent += "==============================================\n\n ";

            // Counts every file seen, read or not, to cap how many traces go into the report.
            int count = 0;

            String[] filelist = listStackTraceFiles();
            // The report is stored in errorReport whether or not traces were found.
            if (filelist.length > 0) {
                for (String curString : filelist) {

                    // Counts 0 to 5 pass, so the first six files are read; e.g. with eight files,
                    // six traces are added and all eight are deleted.
                    if (count <= 5) {
                        reportContent += "\n\nNew Trace collected :\n";
                        reportContent += "==============================================\n ";
                        String filePath = activity.getFilesDir()
                                .getAbsolutePath() + "/" + curString;
                        BufferedReader input = new BufferedReader(
                                new FileReader(filePath));
                        String line;

                        while ((line = input.readLine()) != null) {
                            reportContent += line + "\n";
                        }
                        input.close();
                        reportContent += "==============================================\n\n ";

                    }
                    // Deletion sits outside the count check, so files past the sixth are removed
                    // without being read.
                    File toDelete = new File(activity.getFilesDir()
                            .getAbsolutePath() + "/" + curString);
                    toDelete.delete();
                    count++;

                }
                GlimmerManager.getInstance().errorReport = reportContent;
                return true;
            } else {
                GlimmerManager.getInstance().errorReport = reportContent;
                return false;
            }

        } catch (Error| Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Writes the stack trace and its causes to a private ".stacktrace" file
     * with {@link #writeStackTrace(String)}, then passes the exception on to the
     * previous default handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The text starts with the full trace, followed by a trace for each cause in turn, then an
        // end marker.
        String errorText = "";
        errorText += "Stack : \n";
        errorText += "======= \n";
        final StringWriter result = new StringWriter();
        final PrintWriter writer = new PrintWriter(result);
        exception.printStackTrace(writer);

        errorText += result.toString();
        errorText += "\n";
        errorText += "Cause : \n";
        errorText += "======= \n";
        Throwable cause = exception.getCause();
        while (cause != null) {
            // Clearing the shared buffer before each cause keeps earlier traces from being
            // appended again.
            result.getBuffer().setLength(0);
            cause.printStackTrace(writer);
            errorText += result.toString();
            cause = cause.getCause();
        }
        writer.close();

        errorText += "****  End of current Report ***";
        writeStackTrace(errorText);
        // Handing on to the saved handler lets the platform's usual crash handling run after the
        // file is written.
        defaultHandler.uncaughtException(thread, exception);
    }
}
