// Stand-in: a plain console replacement for the chat server's client bot API, which can't be had.
// The terminal is the chat room: "NAME: TEXT" is said in the room by NAME, "NAME> TEXT" is sent
// privately to the bot by NAME, other lines are ignored, and end of input closes the connection.
// What the bot says is printed on standard output.
package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BotAPI {
   private final Bot bot;
   private String currentRoom;

   public BotAPI(Bot bot) {
     this.bot=bot;
   }

   public void connect(String account,String password,String host,int site,Object unused) {
     if (account.equals("")||password.equals("")) {
       bot.rejectLogin("An account name and a password are required.");
       return;
     }
     System.out.println("Logged in to "+host+" as "+account+" (site "+site+").");
     bot.loginComplete(true);
     final BufferedReader input=new BufferedReader(new InputStreamReader(System.in));
     new Thread("console") {
       public void run() {
         try {
           String line;
           while ((line=input.readLine())!=null) {
             int colon=line.indexOf(':');
             int greater=line.indexOf('>');
             if (colon<0&&greater<0) continue;
             int end=(colon<0)?greater:(greater<0)?colon:Math.min(colon,greater);
             String name=line.substring(0,end).trim();
             String text=line.substring(end+1).trim();
             if (line.charAt(end)==':') bot.receiveMessage(name,text);
             else bot.receivePrivateMessage(name,text);
           }
         }
         catch (IOException e) {
           System.out.println("Console input failed: "+e);
         }
         bot.closeDown();
       }
     }.start();
   }

   public void enterRoom(String room,String password) {
     currentRoom=room;
     System.out.println("Entered room "+room+".");
   }

   public String getCurrentRoom() {
     return currentRoom;
   }

   public void sendMessage(String message) {
     System.out.println("["+currentRoom+"] "+message);
   }

   public void sendPrivateMessage(String to,String message) {
     System.out.println("[to "+to+"] "+message);
   }
}
