/*
 * Performs one HTTP exchange for its owning request on whatever thread runs it. It opens the URL,
 * POSTs the payload when there is one, then reads exactly the declared content length. The result
 * goes to the canvas through query: the bytes under the callback name on success, or "httperror"
 * with the callback name when anything in the exchange throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpTask implements Runnable
{
  private final HttpRequest owner;

  HttpTask(HttpRequest owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    // The reply is reported under the callback name; the URL is the address opened.
    String callbackName = HttpRequest.getCallbackName(owner);
    String url = HttpRequest.getUrl(owner);
    HttpConnection connection = null;
    byte[] payload = HttpRequest.getPayload(owner);
    byte[] content = null;
    DataInputStream inStream = null;
    OutputStream outStream = null;

    try
    {
      connection = (HttpConnection)Connector.open(url);

      if(payload != null)
      {
        connection.setRequestMethod(HttpConnection.POST);
        (outStream = connection.openDataOutputStream()).write(payload, 0, payload.length);
      }

      // getLength gives -1 when the length is unknown, so replies without a declared length fail
      // here, as do lengths beyond int range.
      long length = connection.getLength();

      if(length < 0 || length > Integer.MAX_VALUE)
      {
        throw new IOException();
      }

      inStream = new DataInputStream(connection.openInputStream());
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      long remaining = length;

      while(remaining > 0)
      {
        // Each read asks for at most 1024 bytes or whatever remains; e.g. a length of 2500 is read
        // as 1024, 1024 and 452.
        int read = inStream.read(chunk, 0, (int)Math.min((long)chunk.length, remaining));

        // A negative count means the stream ended before the declared length arrived.
        if(read < 0)
        {
          throw new EOFException();
        }

        buffer.write(chunk, 0, read);
        remaining -= read;
      }

      content = buffer.toByteArray();
    }
    catch(Exception e)
    {
      HttpRequest.getCanvas(owner).query("httperror", callbackName);
      return;
    }
    finally
    {
      try
      {
        if(connection != null)
        {
          connection.close();
        }

        if(inStream != null)
        {
          inStream.close();
        }

        if(outStream != null)
        {
          outStream.close();
        }
      }
      catch(Exception e)
      {
        HttpRequest.getCanvas(owner).query("httperror", callbackName);
      }
    }

    // Reached only when reading succeeded; the catch returns before it.
    HttpRequest.getCanvas(owner).query(callbackName, content);
  }
}
