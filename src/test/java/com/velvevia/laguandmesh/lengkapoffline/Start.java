package com.velvevia.laguandmesh.lengkapoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: plays Android for this part of the app, which has no activity. It reads commands from
 * the system property "start", separated by ";":
 * <pre>
 *   push LOCAL_FILE NAME                  copy a file into the app's private files, as adb push
 *   startservice -n .Class -a ACTION [--es|--ez|--ei|--el KEY VALUE]...   as am startservice
 * </pre>
 * An --ei value may name a resource, as in @array/playlist_files. After each command it runs, in
 * turn, every service that the app has started until none is left, and prints each local
 * broadcast with its action and extras. Run with: mvn -q test -Dtest=Start -Dstart="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        final AppProcess process = new AppProcess();
        int printed = 0;
        // An unset property gives one empty command, which is skipped.
        for(final String command : System.getProperty("start", "").split(";"))
        {
            // Trimmed so spaces around ";" do not give an empty first word.
            final String[] words = command.trim().split("\\s+");
            // The source path is relative to the working folder. A file of the same name in the
            // app's files is replaced.
            if(words[0].equals("push"))
                Files.copy(new File(words[1]).toPath(), new File(process.app.getFilesDir(), words[2]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            else if(words[0].equals("startservice"))
                process.start(intent(process, words));
            else if(!words[0].isEmpty())
                throw new IllegalArgumentException("unknown command: " + command);
            // printed carries across commands, so each broadcast is printed once, after the
            // command that sent it.
            for(; printed < process.broadcasts.size(); printed++)
            {
                final Intent broadcast = process.broadcasts.get(printed);
                System.out.println("broadcast " + broadcast.getAction());
                // Null when the broadcast has no extras.
                final Bundle extras = broadcast.getExtras();
                if(extras != null)
                    for(final String key : extras.keySet())
                        System.out.println("    " + key + " = " + extras.get(key));
            }
        }
    }

    /**
     * Every option takes the word after it. The extra options take a key and then a value, and a
     * missing word throws ArrayIndexOutOfBoundsException.
     */
    private static Intent intent(final AppProcess process, final String[] words)
    {
        final String packageName = process.app.getPackageName();
        final Intent intent = new Intent();
        for(int i = 1; i < words.length; i++)
        {
            final String option = words[i];
            final String key = words[++i];
            // A class name starting with "." is taken relative to the app package.
            if(option.equals("-n"))
                intent.setComponent(ComponentName.createRelative(packageName, key));
            else if(option.equals("-a"))
                intent.setAction(key);
            else if(option.equals("--es"))
                intent.putExtra(key, words[++i]);
            else if(option.equals("--ez"))
                intent.putExtra(key, Boolean.parseBoolean(words[++i]));
            else if(option.equals("--el"))
                intent.putExtra(key, Long.parseLong(words[++i]));
            else if(option.equals("--ei"))
            {
                // "@array/playlist_files" is looked up as type/name in the app package.
                // getIdentifier gives 0 when no such resource exists.
                final String number = words[++i];
                intent.putExtra(key, number.startsWith("@")
                        ? process.app.getResources().getIdentifier(number.substring(1), null, packageName)
                        : Integer.parseInt(number));
            }
            else
                throw new IllegalArgumentException("unknown option: " + option);
        }
        return intent;
    }
}
