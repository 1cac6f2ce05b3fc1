// Stand-in: the callbacks of the chat server's client bot API, which can't be had. Only what
// TriviaBot implements; BotAPI, beside it, calls them.
package com.lanvitec.digichat.client.bot;

import java.util.Properties;

public interface Bot {
   void receiveProfile(String candidate, Properties profile);
   void loginComplete(boolean success);
   void receiveMessage(String username, String message);
   void receivePrivateMessage(String username, String message);
   void rejectLogin(String msg);
   void closeDown();
}
