/*
 * Runs on a thread for an UpdateChecker: it fetches the checker's URL, reads the whole body and
 * passes it to UpdateChecker.handleResponse. A failure passes a reply starting with "000|" and a
 * message instead, through the same call.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class UrlFetchTask implements Runnable {
   private final UpdateChecker owner;

   UrlFetchTask(UpdateChecker owner) {
      this.owner = owner;
   }

   public final void run() {
      HttpConnection connection = null;
      InputStream stream = null;
      StringBuffer buffer = new StringBuffer();

      try {
         connection = (HttpConnection)Connector.open(UpdateChecker.getUrl(this.owner));

         int read;
         // Each byte is appended as one char, with no charset decoding.
         for(stream = connection.openInputStream(); (read = stream.read()) != -1; buffer.append((char)read)) {
            ;
         }
      } catch (Exception e) {
         UpdateChecker.handleResponse(this.owner, "000|Connection error or refused by user");
         return;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }

            if(stream != null) {
               stream.close();
            }
         } catch (Exception e) {
            // A failure while closing reports without returning, so after a good read the handler
            // is called twice: first with this error, then with the body.
            UpdateChecker.handleResponse(this.owner, "000|Connection raised or refused by user");
         }
      }

      // Reached only when the read succeeded; the catch returns before it.
      UpdateChecker.handleResponse(this.owner, buffer.toString());
   }
}
