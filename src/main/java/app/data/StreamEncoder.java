/*
 * Copies an InputStream into a file for Glide's encoder contract, reading through a 64 KiB byte
 * array borrowed from an ArrayPool. encode reports the outcome as a boolean instead of throwing:
 * an IOException is logged at debug level when that tag is loggable, and the call returns false.
 */
package app.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.bumptech.glide.load.Options;

/**
 * Streams InputStream data to local file
 * */

public class StreamEncoder implements Encoder<InputStream>
{
    private final ArrayPool bytePool;

    public StreamEncoder(ArrayPool byteArrayPool)
    {
        bytePool = byteArrayPool;
    }

    @Override
    public boolean encode
    (

       @NonNull InputStream data,

       @NonNull File file,

       @NonNull Options options
    )
    {

       boolean result = false;

       // Borrowing from the pool avoids allocating a fresh 65536-byte array on each call; the
       // finally block returns it even when copying fails.
       byte[] buffer = bytePool.get(65536, byte[].class);

       OutputStream os = null;


       try
       {
           os = new FileOutputStream(file);

           int length;

           while ((length = data.read(buffer)) != -1)
           {
               os.write(buffer, 0, length);
           }

           // Closing inside the try makes a failed close return false; the close in finally covers
           // streams left open when an earlier step threw.
           os.close();

           result = true;
       }
       catch (IOException e)
       {
           if (Log.isLoggable(StreamEncoder.class.getSimpleName(), Log.DEBUG))
           {
               Log.d
               (

                 StreamEncoder.class.getSimpleName(),
                 "Failed to encode data onto the OutputStream",

                  e

               );
           }
       }
       finally
       {
           if (os != null)
           {
               try
               {
                  os.close();
               }
               catch (IOException e) {}
           }

           bytePool.put(buffer);
       }

       return result;
    }
}
