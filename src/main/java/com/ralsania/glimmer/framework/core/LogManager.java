/*
 * Buffers timestamped log lines in memory and writes them to a private app file named after
 * GlimmerManager.appName once more than twenty entries build up or flush is called. getOrCreate
 * must run before getInstance returns anything, and only the first Context passed is kept. When
 * the file exceeds 150000 bytes, the next write truncates it. If debug is enabled, that write
 * first copies the file to a timestamped file on external storage through archiveLogFile, and
 * every entry is also sent to the system log.
 */
package com.ralsania.glimmer.framework.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class LogManager  {

    private Context context;
    private StringBuilder buffer;
    /**
     * Counts entries added since the last flush. logEntry reads it to decide when to write.
     */
    private int entryCount=0;
    private String tag = "LogManager";

    private static LogManager instance;
    private LogManager(Context context) {
        this.context=context;
        buffer = new StringBuilder();
    }


    /**
     * Returns null until getOrCreate has run, so the other managers that log through it depend on
     * that call order.
     */
    static public LogManager getInstance() { return instance; }
    static public LogManager getOrCreate(Context context){
        if(instance==null){
            instance = new LogManager(context);
        }
        return instance;
    }

    ///Save to file, appending to it unless it grew too large
    private void writeToFile(String entryBuffer) {
        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        try {
            //Create or open the file
            File logFile = new File(context.getFilesDir() + "/" + GlimmerManager.appName + ".txt");
            // The size is checked before opening. A file over the limit is reopened with
            // MODE_PRIVATE, which truncates it, and otherwise MODE_APPEND adds to it. When
            // archiveLogFile runs, it has already deleted the file, so openFileOutput recreates
            // it.
            if (logFile.length() > 150000) { //150 Ko max
                if(GlimmerManager.debugEnabled){
                    archiveLogFile();
                }
                outputStream = context.openFileOutput(GlimmerManager.appName + ".txt", Context.MODE_PRIVATE);//erase old file
            } else {
                outputStream = context.openFileOutput(GlimmerManager.appName + ".txt", Context.MODE_APPEND);//continue adding to old file
            }

            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(entryBuffer);
            outputStreamWriter.flush();
        }catch (Exception e){
            // Failures are only logged here. flush still clears the buffer afterwards, so the
            // entries from a failed write are lost.
            Log.i(tag,"trace not saved");
        }finally {
            try {
                outputStreamWriter.close();
                outputStream.close();
            } catch (Exception e) {
                Log.i(tag,"Exception trace not saved");
            }
        }

    }




    /** Adds the passed message to the buffer, which is written to the log file regularly */
    public void logEntry(String label , String message){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        try {
            // The capacity of 26 covers the fixed text around the time fields, and String.valueOf
            // counts a null message as "null". Fields are not zero-padded, for example "day45 at
            // 9h5m3s  tag: msg" followed by CRLF.
            StringBuilder logEntrySB = new StringBuilder(26 + String.valueOf(message).length() + label.length()) ;
            logEntrySB.append("day").append(calendar.get(Calendar.DAY_OF_YEAR)).append(" at ")
                    .append(calendar.get(Calendar.HOUR_OF_DAY)).append("h")
                    .append(calendar.get(Calendar.MINUTE)).append("m")
                    .append(calendar.get(Calendar.SECOND)).append("s  ")
                    .append(label).append(": ")
                    .append(message).append("\r\n");
            buffer.append(logEntrySB.toString());
            entryCount++;
        }catch(ArrayIndexOutOfBoundsException e){ //entry dropped
        }

        // The check runs after the increment, so the 21st entry since the last flush triggers the
        // write.
        if(entryCount>20){ //flush regularly
            flush();
        }

        if(GlimmerManager.debugEnabled){
            Log.i(tag,label+": " +message);
        }
    }

    /** Saves the buffer to the file and reset buffer */
    public void flush(){
        // The count and buffer are reset whether or not the write succeeded, and an empty buffer
        // is still written.
        writeToFile(buffer.toString());
        entryCount=0;
        buffer.setLength(0);
    }


    /**
     * Saves the log file in a file with time
     * @return the file's path
     */
    public String archiveLogFile() {

        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        String readingFrom = context.getFilesDir() + "/" + GlimmerManager.appName + ".txt";

        // The archive name is appName-dayOfYear-hour-minute.txt, for example appName-45-9-5.txt. A
        // second archive in the same minute gets the same name, and the earlier file is deleted
        // below.
        String path = Environment.getExternalStorageDirectory() + "/glimmer_logs_folder/";
        String fileName =  path + GlimmerManager.appName + "-";

        fileName+=calendar.get(Calendar.DAY_OF_YEAR) + "-";
        fileName+=calendar.get(Calendar.HOUR_OF_DAY) + "-";
        fileName+=calendar.get(Calendar.MINUTE);
        fileName+=".txt";

        String writingTo = fileName;
        Log.i(tag,"Writing log file " + writingTo);




        File file = new File(path);
        if( !file.exists() ){
            file.mkdirs();
        }

        File outputFile = new File(fileName);
        if (outputFile.exists())
            outputFile.delete();

        byte[] buffer;
        try {
            InputStream inputStream = new FileInputStream(readingFrom);
            // The whole file is read into one array sized by available(), using a single read
            // call.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            FileOutputStream outputStream = new FileOutputStream(writingTo);
            outputStream.write(buffer);
            outputStream.flush();
            outputStream.close();

            (new File(readingFrom)).delete();
        } catch(FileNotFoundException exception) {
            // On a missing source or an I/O failure, an empty string is returned and the source is
            // not deleted, because the delete is the last step of the try.
            return "";
        } catch(IOException exception) {
            return "";
        }
        return writingTo;
    }

}
