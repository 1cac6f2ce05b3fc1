/*
 * Runs a chat trivia game as a bot: BotAPI calls back into the class on login, public messages and
 * private messages, and the class answers through BotAPI. ReadConfig loads settings, admins and
 * questions grouped by topic from trivia.txt, and StartTrivia resets scores and counts before the
 * first question. From there one java.util.Timer at a time drives the round: StartTrivia and each
 * answer or timeout schedule elapsedTimeBetweenQuestions, which calls DoAQuestion, which schedules
 * the answer timeout (elapsedTime) or, once the round is over, elapsedTrivia to start the next
 * round. The shared fields status, curtq, vecAnswers and hashAnswered tell receiveMessage whether
 * and how to judge a public message as an answer.
 */
import com.lanvitec.digichat.client.bot.Bot;
import com.lanvitec.digichat.client.bot.BotAPI;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Each scheduler cancels the current Timer and replaces it, so only one pending task drives the
 * game. Timer tasks run on the Timer's own thread, apart from the BotAPI callbacks, and all of
 * them change the same fields.
 */
public class TriviaBot implements Bot {

   //Internal texts in the class.
   final String WELCOME_MSG="Hi!, I'm a trivia bot, ready to play!";
   final String NEW_TRIVIA_MSG="We are ready to start a new trivia!";
   final String CMDS_MGS="My public commands are: callvotetopic (lists the topics , vote <topic number>";
   static final String USAGE_STRING="TriviaBot paramaters are:\n\t<account name> <password> <host> <site id>\n";
   final String YOU_ANSWERED_MSG="You can answer only once per question.";
   final String GOOD_MSG=", your answer is right!";
   final String NOT_CONFIG_MSG="My config file has not been created yet. I haven't questions to do.";
   final String HAVE_QUESTIONS="I have questions for the following topics: ";
   final String TOTAL_QUESTIONS_MSG=". Number of questions in my database: ";
   final String TRIVIA_FINISHED_MSG="Trivia finished.";
   final String IM_OFF_MSG="Please tell to administrators to send me the order to start.";
   final String NO_ADMIN_MSG="You are NOT an authorized administrador for this bot.";
   final String NOBODY_ANSWERS_MSG="There were no right answers; the answer is ";

   final String ADMIN_HLP1="You can control the bot using the following commands.\n"+
                           "- start  -> begin a round of questions.\n- stop   -> shut up the bot and finishes current round.\n"+
                           "- readconfig  -> reloads the config file with parameters and questions.\n"+
                           "- room <name>  -> Makes me to change to the specified room.";

   final String ADMIN_HLP2="You also can see and modify the following parameters:\n"+
                           "- timebetweenquestions\n - timebetweentrivias\n  - questionsintrivia\n  - triviamode\n  - waitforanswer\n - compatible35";

   final String ADMIN_HLP3="Type <name_of_parameter> ? to see more help about the parameter and their current value "+
                           " (example: triviamode ?).\n\n"+
                           "Type <name_of_parameter> <value> to change their value (example: questionsintrivia 8).";

   final String WAITFORANSWER_HLP="WaitForAnswer sets the time in seconds waiting an answer once a question has been done. "+
                                  "If the time has elapsed and no one has answered the question correctly, I'll give the right "+
                                  "answer and no points will be given.";
   /**
    * Range limits like these are shared by readIntParam (config file) and changeIntParam (admin
    * commands). A value outside its range is rejected and the previous value is kept.
    */
   final int WAITFORANSWER_MIN=1;
   final int WAITFORANSWER_MAX=999;


   final String TIMEBETWEENQUESTIONS_HLP="TimeBetweenQuestions sets the time in seconds between questions (once a question "+
                                         "has been answered, how many seconds should I wait before ask the next question?)";
   final int TIMEBETWEENQUESTIONS_MIN=0;
   final int TIMEBETWEENQUESTIONS_MAX=600;


   final String TIMEBETWEENTRIVIAS_HLP="Once a trivia (round of questions) has been finished, TimeBetWeenTrivias sets the "+
                                        "number of seconds to wait before start a new trivia.";
   final int TIMEBETWEENTRIVIAS_MIN=0;
   final int TIMEBETWEENTRIVIAS_MAX=3600;


   final String QUESTIONSINTRIVIA_HLP="QuestionsInTrivia sets the number of questions to do in a trivia (round of questions).";
   final int QUESTIONSINTRIVIA_MIN=1;
   final int QUESTIONSINTRIVIA_MAX=999;

   final String TRIVIAMODE_HLP="TriviaMode sets the type of trivia. Mode 0 asks the question and gives a hint. "+
                               "Mode 1 lets the user select an answer from a list. Mode 2 just asks the question; no "+
                               "help is given.";
   final int TRIVIAMODE_MIN=0;
   final int TRIVIAMODE_MAX=2;

   final String COMPATIBLE35_HLP="When true, the bot will not send many lines of text in a single message, avoiding lost words in DigiChat 3.5.";

   final String ROOM_HLP="Let's you change the room where TriviaBot will be present.\n"+
                         "Usage: room <name of room>\n Example: room Trivias";


   final String ERR_INCORRECT_VALUE="The value is incorrect.";
   final String ERR_OUT_OF_RANGE="The value is out of range. The value must be between ";
   final String ERR_NOT_UNDERSTOOD="Command invalid or not recognized. Please type 'help' to "+
                                   "see a list of commands and parameters used by this bot.";


   //possible status
   public int status;
   /**
    * Only these three states are used. ASKING is the only state in which public messages are
    * judged as answers; SLEEP covers the gaps between questions and between rounds.
    */
   final int STATUS_OFF=0;
   final int STATUS_ASKING=3;
   final int STATUS_SLEEP=4;

   /**
    * Usernames allowed to send private commands. ReadConfig refills it and adds a fixed default
    * name when the file lists no admin.
    */
   ArrayList vecAdmins;
   /**
    * TriviaTopic objects, one for each [section] of the config file that ended up with at least
    * one complete question.
    */
   ArrayList vecTrivia;

   //Trivia mode
   public int TriviaMode;
   /**
    * These values also index INSTRUCTIONS_MSG and must stay within TRIVIAMODE_MIN..TRIVIAMODE_MAX.
    */
   final int HINT_MODE=0;
   final int SELECTION_MODE=1;
   final int ASK_MODE=2;

   /**
    * One instruction text for each mode, picked by TriviaMode when a round starts.
    */
   final String INSTRUCTIONS_MSG[] = new String[]{"Just type the full answer of the question first to win points.",
                                                  "Just be the first typing the number that appears to the left of the right answer.",
                                                  "Just type the full answer of the question first to win points."
                                                  } ;


   //Predefined values
   public boolean RunAtStartup;
   public String DefaultRoom;
   /**
    * Number of loaded questions, counted by ReadConfig and again by StartTrivia; DoAQuestion ends
    * a round early once this many have been asked.
    */
   public int totalQuestions;
   public int WaitForAnswer;
   public int TimeBetweenQuestions;
   public int TimeBetweenTrivias;
   public int QuestionsInTrivia;
   /**
    * Read by sendMessage and sendPrivateMessage to decide whether multi-line text is split into
    * one message per line.
    */
   private boolean compatible35;
   /**
    * Cleared before an admin message is parsed; any change*Param that finds its parameter name
    * sets it, so an unmatched message gets ERR_NOT_UNDERSTOOD.
    */
   private boolean isACommand;

   /**
    * Reset to 0 by StartTrivia and incremented at the start of each DoAQuestion call, so it is the
    * 1-based number of the question being asked.
    */
   public int questionsAsked;
   /**
    * Question now being asked; receiveMessage checks answers against it and elapsedTime reveals
    * its right answer.
    */
   TriviaQuestion curtq;
   /**
    * Choices for curtq with the right answer at a random position; the number shown to players is
    * the index plus one.
    */
   ArrayList vecAnswers;
   Timer timer;

   /**
    * Indicates that we can say Hi message when we connect to the room.
    */
   boolean SayHi=false;

   /**
    * Room seen when the previous public message arrived. A change, while SayHi is set, makes
    * receiveMessage greet the room.
    */
   String lastRoom;

   /**
    * Hashtable that stores the users and their score
    */
   private Hashtable users;

   /**
    * Hashtable that stores the users that has answered the current question.
    */
   private Hashtable hashAnswered;

   private BotAPI botAPI;

   /**
    * Method that executes when class is invoked.
    * @param args String[]
    * <br>args[0] = username
    * <br>args[1] = password
    * <br>args[2] = host
    * <br>args[3] = site
    */
   public static void main(String args[]){
     // Exactly four arguments are needed; any other count prints the usage text and exits.
     System.out.println("DigiChat(TM) Trivia Bot v.1.0");
     if (args.length!=4) {
       System.out.println(USAGE_STRING);
       System.exit(0);
     }
     new TriviaBot(args);
   }//end of main()

   /**
    * Constructor of the class.
    */
   public TriviaBot(String[] args) {
     // ReadConfig has to run before connect, because it sets DefaultRoom, which SayHi and
     // loginComplete depend on.
     status=STATUS_OFF;
     botAPI = new BotAPI(this);
     lastRoom="";
     try
     {
       timer.cancel();
     }
     catch(Exception e)
     {

     }
     timer = new Timer();
     ReadConfig();
     try {
       // If a DefaultRoom is set, SayHi stays false until loginComplete has asked to enter that
       // room. A non-numeric site id makes parseInt throw, and the catch below exits.
       SayHi=DefaultRoom.equals("");  //If there is a DefaultRoom, Hi is said only once we have entered the DefaultRoom.
       botAPI.connect(args[0],args[1],args[2],Integer.parseInt(args[3]),null);
     }
     catch(Exception e) {
       System.out.println("An error has occurred while logging in.");
       e.printStackTrace();
       System.exit(0);
     }
   }//end of TriviaBot constructor

   /**
    * Profiles are not used by this bot.
    */
   public void receiveProfile(String candidate, Properties profile) {
   }

   public void loginComplete(boolean success) {
     if (success){
       // An empty DefaultRoom means the bot waits wherever the server places it, with SayHi
       // already set by the constructor.
       if (!DefaultRoom.equals(""))
       {
         try{
           botAPI.enterRoom(DefaultRoom,null);
         }
         catch(Exception e)
         {
           System.out.println("Can't enter in room "+DefaultRoom);
         }
         // SayHi is set even when entering the room failed, so the greeting follows the first
         // public message the bot receives afterwards.
         SayHi=true;
       }
     }
   }//end loginComplete

   /**
    * Method that receives all messages from users.
    * @param username String
    * @param message String
    */
   public void receiveMessage(String username, String message) {
     // Greeting takes priority: the message that reveals a room change is not judged as an answer,
     // even if a question is open.
     int opc;

     // Say hi (and maybe start) whenever the bot finds itself in a new room.
     if ((lastRoom!=botAPI.getCurrentRoom())&&SayHi) {
       Saludation();
       if (RunAtStartup) StartTrivia();
       else sendMessage(IM_OFF_MSG);
     }

     else if (status==STATUS_ASKING) {
       // Players' answers are compared lowercase and trimmed, so "  PARIS " matches a right answer
       // of "Paris".
       message=message.toLowerCase().trim();
       //depending on trivia mode the code is different

       switch (TriviaMode) {
         case ASK_MODE     :
         case HINT_MODE    :
                  // A match awards the point, posts the scores and ends the question. nextQuestion
                  // sets SLEEP, so later correct answers to the same question are ignored.
                  if (message.equals(curtq.RightAnswer().toLowerCase().trim())) {
                    addPoint(username);
                    sendMessage(username+GOOD_MSG+"\n"+sendScores());
                    nextQuestion();
                  }
                  break;
         case SELECTION_MODE:
                  try {
                    // Anything that is not an integer becomes -1, which fails the range check and
                    // is ignored without a reply.
                    opc=Integer.parseInt(message);
                  }
                  catch (Exception e) {
                    opc=-1;
                  }
                  // Only choice numbers 1..vecAnswers.size() count. With four choices, "0" or "5"
                  // is ignored and "3" selects vecAnswers.get(2).
                  if ((opc>0)&&(opc<=vecAnswers.size())) {
                        // Each user gets one wrong pick per question; hashAnswered is rebuilt by
                        // DoAQuestion for every new question.
                        if (hashAnswered.containsKey(username)) {
                          sendPrivateMessage(username,YOU_ANSWERED_MSG);
                        }
                        else {
                          if (vecAnswers.get(opc-1).equals(curtq.RightAnswer())) {
                            addPoint(username);
                            sendMessage(username+GOOD_MSG+"\n"+sendScores());
                            nextQuestion();
                          }
                          else {
                            // Only wrong picks are recorded. A right pick ends the question
                            // through nextQuestion instead.
                            hashAnswered.put(username,"1");
                          }
                        }
                   }
                   break;
       }//end switch
     }//end if STATUS_ASKING
     // Updated after every message, so the greeting above fires only on the first message seen in
     // a new room.
     lastRoom=botAPI.getCurrentRoom();
   }//end receiveMessage

   /**
    * Called after a correct answer. It replaces the pending answer timeout with the pause before
    * the next question, so elapsedTime does not also reveal the answer.
    */
   private void nextQuestion() {
     status=STATUS_SLEEP;
     try {
       timer.cancel();
     }
     catch(Exception e) {
     }
     timer=new Timer();
     timer.schedule(new elapsedTimeBetweenQuestions(this),TimeBetweenQuestions*1000);
   }

   /**
    * Scores live in users (username to Integer). A first point creates the entry with 1; later
    * points replace it with the old value plus one.
    */
   private void addPoint(String username)  {
     int OldV;
     if (users.get(username)==null) {
        users.put(username,new Integer(1));
     }
     else {
        OldV=((Integer)users.get(username)).intValue();
        users.put(username,new Integer(OldV+1));
     }
   }

   /**
    * The TreeSet gives names in alphabetical order. The stable sort by points then keeps that
    * order for ties, e.g. "SCORES: ann  [3 pts.]      bob  [1 pts.]      zoe  [1 pts.]      ".
    */
   private String sendScores() {
     TreeSet tr=new TreeSet(users.keySet());
     Object obj[]=tr.toArray();
     ArrayList OrderedUsers = new ArrayList();
     for (int hj=0; hj < obj.length; hj++) {
        ArrayList aLine=new ArrayList();
        aLine.add(obj[hj]);
        aLine.add(users.get(obj[hj]));
        OrderedUsers.add(aLine);
     }
     Collections.sort(OrderedUsers,new Comparer());
     String ScoreMsg="SCORES: ";
     for (int hj=0; hj < OrderedUsers.size(); hj++)  {
        ScoreMsg=ScoreMsg+((ArrayList)OrderedUsers.get(hj)).get(0)+"  ["+((ArrayList)OrderedUsers.get(hj)).get(1)+" pts.]      ";
     }
     return ScoreMsg;
   }

   // Orders score lines (name, points) by points, highest first.
   class Comparer implements Comparator {
     /**
      * Returns |b| - |a|, so a line with 5 points comes before one with 2 (2 - 5 = -3 < 0).
      */
     public int compare(Object a, Object b) {
       int I1,I2;
       I1=((Integer) ((ArrayList) a).get(1)).intValue();
       I2=((Integer) ((ArrayList) b).get(1)).intValue();
       return Math.abs(I2)-Math.abs(I1);
     }
   }


   /**
    * Sends two messages: the welcome, then either the topic list with totalQuestions or
    * NOT_CONFIG_MSG when no topics are loaded.
    */
   private void Saludation() {
     String topicNames="";
     for (int hj=0;hj<vecTrivia.size();hj++) {
       topicNames=topicNames+((TriviaTopic) vecTrivia.get(hj)).getName();
       if (hj<vecTrivia.size()-1)
          topicNames=topicNames+", ";
     }
     String SegundoMsg;
     // topicNames stays the initial "" only when vecTrivia is empty; the loop otherwise appends at
     // least one name.
     if (topicNames=="")
       SegundoMsg=NOT_CONFIG_MSG;
     else
       SegundoMsg=HAVE_QUESTIONS+topicNames+TOTAL_QUESTIONS_MSG+String.valueOf(totalQuestions);
     sendMessage(WELCOME_MSG);
     sendMessage(SegundoMsg);
   }

   /**
    * With no topics loaded it only reports that and schedules nothing. Status is not changed here;
    * the first DoAQuestion sets it to ASKING.
    */
   private void StartTrivia() {
     int hj;
     if (!vecTrivia.isEmpty()) {
       System.gc();
       totalQuestions=0;
       //compute total of questions available
       for (hj=0;hj<vecTrivia.size();hj++) {
         ((TriviaTopic) vecTrivia.get(hj)).Restart();
         totalQuestions=totalQuestions+((TriviaTopic) vecTrivia.get(hj)).totalQuestions();
       }
       questionsAsked=0;
       users=new Hashtable();
       // TriviaMode selects the instruction text, so it must be 0..2 here.
       sendMessage(NEW_TRIVIA_MSG+"\n"+INSTRUCTIONS_MSG[TriviaMode]);
       try {
         timer.cancel();
       }
       catch(Exception e) {
       }
       timer=new Timer();
       // The first question comes after TimeBetweenQuestions seconds; with 0 it is scheduled at
       // once.
       timer.schedule(new elapsedTimeBetweenQuestions(this),TimeBetweenQuestions*1000);
     }
     else sendMessage(NOT_CONFIG_MSG);
   }//end StartTrivia

   /**
    * Cancelling the Timer removes whichever task was pending, so no further question, reveal or
    * new round follows. OFF also stops answer checking, and users keeps the scores until the next
    * StartTrivia.
    */
   private void StopTrivia() {
     status=STATUS_OFF;
     try {
       timer.cancel();
     }
     catch(Exception e) {
     }
     sendMessage("Trivia stopped.");
   }


   /**
    * Runs on the Timer thread. It clears the per-question wrong-pick record before the count is
    * checked, then either asks one question or ends the round.
    */
   public void DoAQuestion() {
     int topic;
     boolean questionSent=false;
     hashAnswered=new Hashtable();
     questionsAsked++;

     // questionsAsked is incremented first. Questions 1..QuestionsInTrivia are asked, and the
     // following call ends the trivia. For example, with 8 questions the 9th call finishes.
     // The trivia also ends once every loaded question (totalQuestions) has been asked.
     if ((questionsAsked<=QuestionsInTrivia)&&(questionsAsked<=totalQuestions)) {
       do {
         // Picks a topic index from 0 to size-1. With 3 topics, random*3-0.5 falls in [-0.5, 2.5),
         // which rounds to 0, 1 or 2.
         topic=Math.round((float) (Math.random()*vecTrivia.size()-0.5));
         // Topics with no questions left are skipped and the loop draws again. The guard above
         // ensures that at least one unasked question remains, so the loop can end.
         if (((TriviaTopic) vecTrivia.get(topic)).questionsLeft()>0) {
           curtq=((TriviaTopic) vecTrivia.get(topic)).getRandomQuestion();

           //prepare answers for question
           vecAnswers=new ArrayList();
           // Fills the fresh vecAnswers with the wrong answers and the right one mixed in;
           // receiveMessage numbers its choices from this list.
           curtq.getAnswers(vecAnswers);

           String Msg="Question "+questionsAsked+"/"+QuestionsInTrivia+": ";

           //send the question to all users in the room
           sendMessage(Msg+((TriviaTopic) vecTrivia.get(topic)).getName().toUpperCase()+": "+curtq.Question());

           //depending on trivia mode the code is different, some send HINT, some send the questions
           //and some other select answers.

           switch (TriviaMode) {
             // Hint mode adds the masked answer; ask mode sends nothing extra, because no case
             // matches it.
             case HINT_MODE:  sendMessage("Hint: "+curtq.Hint());
                              break;
             case SELECTION_MODE:
                              String Msg2="";
                              for (int hj=0;hj<vecAnswers.size();hj++) {
                                Msg2=Msg2+"["+(hj+1)+"] "+vecAnswers.get(hj)+"\n";
                              }
                              sendMessage(Msg2);
                              break;
           }//end switch
           questionSent=true;
         }
       } while (!questionSent);

       //change the status of bot to receive answers.
       status=STATUS_ASKING;
       try {
         timer.cancel();
       }
       catch(Exception e) {
       }
       timer=new Timer();
       // Opens the answer window: unless a correct answer cancels it through nextQuestion,
       // elapsedTime reveals the answer after WaitForAnswer seconds.
       timer.schedule(new elapsedTime(this),WaitForAnswer*1000);
     }//end if question<=QuestionsInTrivia
     else {
       sendMessage(TRIVIA_FINISHED_MSG);
       // From 120 seconds up the wait is shown in whole minutes by integer division, e.g. 150
       // seconds shows as "2 minutes".
       if (TimeBetweenTrivias>=120)
            sendMessage("Next trivia will start in "+(TimeBetweenTrivias/60)+" minutes.");
       else sendMessage("Next trivia will start in "+TimeBetweenTrivias+" seconds.");
       // SLEEP rather than OFF: the round is over, but the next one starts on its own after
       // TimeBetweenTrivias seconds.
       status=STATUS_SLEEP;
       try {
         timer.cancel();
       }
       catch(Exception e) {
       }
       timer=new Timer();
       timer.schedule(new elapsedTrivia(this),TimeBetweenTrivias*1000);
     }
   }//end DoAQuestion

   /**
    * Fires when WaitForAnswer passes without a correct answer: it reveals curtq's answer, awards
    * nothing and schedules the next question.
    */
   static class elapsedTime extends TimerTask {
     private final TriviaBot bot;
     elapsedTime(TriviaBot b) {
       bot = b;
     }
     public void run() {
       try {
         bot.timer.cancel();
       }
       catch(Exception e) {
       }
       // Set before the answer is shown, so a message that arrives while or after it is revealed
       // is no longer judged.
       bot.status=bot.STATUS_SLEEP;
       bot.sendMessage(bot.NOBODY_ANSWERS_MSG+bot.curtq.RightAnswer());
       bot.timer=new Timer();
       bot.timer.schedule(new elapsedTimeBetweenQuestions(bot),bot.TimeBetweenQuestions*1000);
     }
   }

   /**
    * Fires after the pause between questions. DoAQuestion then either asks or, past the limits,
    * closes the round.
    */
   static class elapsedTimeBetweenQuestions extends TimerTask {
     private final TriviaBot bot;
     elapsedTimeBetweenQuestions(TriviaBot b) {
       bot = b;
     }
     public void run() {
       try {
         bot.timer.cancel();
       }
       catch(Exception e) {
       }
       bot.status=bot.STATUS_SLEEP;
       bot.DoAQuestion();
     }
   }

   /**
    * Fires after the pause between rounds and starts a new round with scores reset.
    */
   static class elapsedTrivia extends TimerTask {
     private final TriviaBot bot;
     elapsedTrivia(TriviaBot b) {
       bot = b;
     }
     public void run() {
       try {
         bot.timer.cancel();
       }
       catch(Exception e) {
       }
       bot.StartTrivia();

     }
   }



   /**
    * Method that receives private messages from users.
    * @param username String
    * @param message String
    */
   public void receivePrivateMessage(String username, String message) {


       //if not admin, just send him a message
       if (vecAdmins.indexOf(username)==-1) {
          // Anyone not listed in vecAdmins gets only a refusal, whatever they sent.
          sendPrivateMessage(username,NO_ADMIN_MSG);  //user is NOT admin
       }
       else {  //admin identified
         // Keywords are matched in lowercase, but message keeps its case so that a new room name
         // passes through unchanged.
         message=message.trim();
         String privateMsg=message.toLowerCase();
         if ((privateMsg.equals("help"))||(privateMsg.equals("?"))) {
           sendPrivateMessage(username,ADMIN_HLP1);
           sendPrivateMessage(username,ADMIN_HLP2);
           sendPrivateMessage(username,ADMIN_HLP3);
         }
         //Commands
         else if (privateMsg.equals("readconfig"))  {
           // The running state is saved first, because StopTrivia sets OFF. A round that was
           // running restarts with the reloaded questions, while a stopped bot stays stopped.
           int LastStatus=status;
           if (status!=STATUS_OFF) {
             StopTrivia();
           }
           ReadConfig();
           if (LastStatus!=STATUS_OFF) {
             StartTrivia();
           }
         }
         //Commands
         else if (privateMsg.equals("start"))
                StartTrivia();
         else if (privateMsg.equals("stop"))
                StopTrivia();

         //Change values
         else {
              // Each change*Param call below checks the same message for its own name, so one
              // message can match several parameters and each match updates its field and replies.
              isACommand=false;

              //Change room parameter
              String aux=changeStringParam(message,"room",botAPI.getCurrentRoom(),username,ROOM_HLP);
              // When "room" is absent, changeStringParam returns the current room object itself
              // and no enterRoom is tried. "room ?" also returns it, giving help only.
              if (aux!=botAPI.getCurrentRoom()) {
                try{
                  botAPI.enterRoom(aux,"");
                }
                catch (Exception e) {
                  sendPrivateMessage(username,"Can't change room.");
                }

              }//end if



              //Change values, if finds the parameter and the value is correct
              WaitForAnswer=changeIntParam(message,"waitforanswer",WaitForAnswer,WAITFORANSWER_MIN,WAITFORANSWER_MAX,username,WAITFORANSWER_HLP);

              // Names are matched without regard to case, so "timebetweenquestions 5" sets this
              // field. A rejected value returns the current one, leaving it unchanged.
              TimeBetweenQuestions=changeIntParam(message,"TimeBetweenQuestions",TimeBetweenQuestions,TIMEBETWEENQUESTIONS_MIN,
                                              TIMEBETWEENQUESTIONS_MAX,username,TIMEBETWEENQUESTIONS_HLP);
              TimeBetweenTrivias=changeIntParam(message,"TimeBetweenTrivias",TimeBetweenTrivias,TIMEBETWEENTRIVIAS_MIN,
                                            TIMEBETWEENTRIVIAS_MAX,username,TIMEBETWEENTRIVIAS_HLP);
              QuestionsInTrivia=changeIntParam(message,"QuestionsInTrivia",QuestionsInTrivia,QUESTIONSINTRIVIA_MIN,
                                           QUESTIONSINTRIVIA_MAX,username,QUESTIONSINTRIVIA_HLP);
              // A new mode applies to the next question asked; the current question is still
              // judged under the new mode.
              TriviaMode=changeIntParam(message,"TriviaMode",TriviaMode,TRIVIAMODE_MIN,TRIVIAMODE_MAX,username,TRIVIAMODE_HLP);
              // For this flag any value other than the accepted true words sets it to false, e.g.
              // "compatible35 maybe".
              compatible35=changeBoolParam(message,"compatible35",compatible35,username,COMPATIBLE35_HLP);

              // Reached only when none of the parameter names appeared in the message.
              if (isACommand==false) {
                sendPrivateMessage(username,ERR_NOT_UNDERSTOOD);
              }
         }//end else commands
       }//end else admin privileges
   }

   /**
    * Any rejected login ends the program.
    */
   public void rejectLogin(String msg) {
     System.out.println("The server rejected the login: "+msg);
     System.exit(0);
   }


   /**
    * The process ends when the connection is closed.
    */
   public void closeDown() {
     System.exit(0);
   }//end closeDown

   /**
    * One question with its right answer and a list of wrong answers. The asked flag lets
    * TriviaTopic avoid repeating it within a round.
    */
   public class TriviaQuestion {
     String Question;
     String RightAnswer;
     boolean asked;
     ArrayList vecbadAnswers;
     TriviaQuestion() {
       vecbadAnswers=new ArrayList();
     }
     void setQuestion(String P) {
       Question=P;
     }
     void setRightAnswer(String P) {
       RightAnswer=P;
     }
     void setAsked(boolean P) {
       asked=P;
     }
     boolean asked() {
       return asked;
     }
     void addBadAnswer(String W) {
       vecbadAnswers.add(W);
     }
     void badAnswers(ArrayList v) {
       v=vecbadAnswers;
     }
     void getAnswers(ArrayList v) {
       // The right answer gets a random slot from 0 to the number of wrong answers. With 3 wrong
       // answers it lands at 0..3 in a list of 4.
       int right=(int) (Math.random()*(vecbadAnswers.size()+1));
       for (int hj=0;hj<vecbadAnswers.size();hj++) {
         v.add(vecbadAnswers.get(hj));
       }
       // Callers pass an empty list; entries already in v would change the positions and the
       // numbering shown.
       v.add(right,RightAnswer);
     }
     String Question() {
       return Question;
     }
     String RightAnswer() {
       return RightAnswer;
     }
     /**
      * Shows the first letter of each word and an underscore for every other character, with wider
      * gaps between words. "New York" becomes "N _ _   Y _ _ _ ".
      */
     String Hint() {
       String P="";
       boolean NextCaseIsLetter=true;
       for (int hj=0;hj<RightAnswer.length();hj++) {
         if (NextCaseIsLetter)
            P=P+RightAnswer.charAt(hj)+" ";
         else if (RightAnswer.charAt(hj)==' ')
                 P=P+"  ";
              else P=P+"_ ";
         // A character after a space is shown as a letter, so each word's first character is
         // revealed. The very first character is always shown.
         NextCaseIsLetter=(RightAnswer.charAt(hj)==' ');
       }
       return P;
     }
   }


   /**
    * A named group of questions with a count of unasked ones. Restart, addQuestion and
    * getRandomQuestion keep questionsLeft equal to the number whose asked flag is false.
    */
   public class TriviaTopic {
     String Name;
     int questionsLeft;
     ArrayList Questions;
     TriviaTopic() {
       Questions=new ArrayList();
       Name=null;
       questionsLeft=0;
     }
     void Restart() {
       questionsLeft=Questions.size();
       for (int hj=0;hj<Questions.size();hj++) {
         ((TriviaQuestion) Questions.get(hj)).setAsked(false);
       }
     }
     void setName(String P) {
       Name=P;
     }
     String getName() {
       return Name;
     }
     /**
      * Questions added while loading start unasked and raise questionsLeft, so a topic is usable
      * without calling Restart.
      */
     void addQuestion(TriviaQuestion tq) {
       tq.asked=false;
       Questions.add(tq);
       questionsLeft++;
     }
     void deleteAllQuestions() {
       Questions=new ArrayList();
       questionsLeft=0;
     }
     /**
      * Draws random indexes until it hits an unasked question, marks it asked and lowers the
      * count. This ends only because questionsLeft > 0 ensures that one exists; with none left it
      * returns null.
      */
     TriviaQuestion getRandomQuestion() {
       int P;
       if (questionsLeft>0) {
         do {
           // Same rounding as in DoAQuestion: it gives 0..size-1.
           P=Math.round((float) (Math.random()*Questions.size()-0.5));
         } while (((TriviaQuestion) Questions.get(P)).asked);
         ((TriviaQuestion) Questions.get(P)).setAsked(true);
         questionsLeft--;
         return (TriviaQuestion) Questions.get(P);
       }
       return null;
     }
     int totalQuestions() {
       return Questions.size();
     }
     int questionsLeft() {
       return questionsLeft;
     }
   }

   /**
    * Resets every setting to its default before reading, so a parameter removed from the file
    * returns to the default on reload. Questions are built by a small state machine: Status 0
    * means no pending question, 1 means question text without a right answer, and 2 means complete
    * and ready to save.
    */
   private void ReadConfig() {
     System.gc();
     int NumberOfTopics;
     int Status;
     TriviaQuestion tq= null;
     vecTrivia=new ArrayList();
     TriviaTopic tt=null;
     Status=0;
     totalQuestions=0;  //by now is 0, we dont know how many questions we have at the moment
     NumberOfTopics=0;
     // Defaults used when trivia.txt lacks a setting, is out of range, or cannot be read.
     WaitForAnswer=10;  //in seconds
     QuestionsInTrivia=8;
     TimeBetweenQuestions=10;
     TimeBetweenTrivias=10;
     TriviaMode=SELECTION_MODE;      //Trivia mode can be 0,1,2  (0 hint, 1 select answer, 2 Ask question only
     boolean newTopicReady=false;
     tq=new TriviaQuestion();
     tt=new TriviaTopic();
     vecAdmins=new ArrayList();
     DefaultRoom="";
     RunAtStartup=true;

     try
     {
       System.out.println("\nReading Trivia.txt...");
       // The path is relative to the working directory. A missing file is reported by the
       // IOException handler, leaving defaults and no topics.
       FileReader fr = new FileReader("trivia.txt");
       BufferedReader br = new BufferedReader(fr);
       String aLine;
       while ((aLine = br.readLine()) != null)
       {
         aLine=aLine.trim();
         // Lines of 3 or more characters that do not start with "#" or "//" are parsed. Shorter
         // lines are skipped, which also makes the substring(0,3) prefix test below always in
         // bounds.
         if ((aLine.length()>2)&&(!aLine.substring(0,1).equals("#"))&&(!aLine.substring(0,2).equals("//"))) {
           //read parameters
           TriviaMode=readIntParam(aLine,"TriviaMode",TriviaMode,TRIVIAMODE_MIN,TRIVIAMODE_MAX);
           RunAtStartup=readBoolParam(aLine,"RunAtStartup",RunAtStartup);
           WaitForAnswer=readIntParam(aLine,"WaitForAnswer",WaitForAnswer,WAITFORANSWER_MIN,WAITFORANSWER_MAX);
           TimeBetweenQuestions=readIntParam(aLine,"TimeBetweenQuestions",TimeBetweenQuestions,
                                             TIMEBETWEENQUESTIONS_MIN,TIMEBETWEENQUESTIONS_MAX);
           TimeBetweenTrivias=readIntParam(aLine,"TimeBetweenTrivias",TimeBetweenTrivias,TIMEBETWEENTRIVIAS_MIN,
                                           TIMEBETWEENTRIVIAS_MAX);
           QuestionsInTrivia=readIntParam(aLine,"QuestionsInTrivia",QuestionsInTrivia,QUESTIONSINTRIVIA_MIN,
                                          QUESTIONSINTRIVIA_MAX);
           compatible35=readBoolParam(aLine,"compatible35",compatible35);
           //read Admins
           String admin=readStringParam(aLine,"admin","");
           // Each line with "admin <name>" adds one more admin, so several lines give several
           // admins.
           if ((admin!="")&&(admin!=null))
             vecAdmins.add(admin);
           //read Default Room
           DefaultRoom=readStringParam(aLine,"DefaultRoom",DefaultRoom);
           // A "[name]" line closes the pending question and topic and starts a new topic name. A
           // topic without saved questions is dropped with a message, and its name is then
           // overwritten.
           if (aLine.length()>0) {
             // is a  [topic]?
             if ((aLine.charAt(0)=='[')&&(aLine.indexOf(']')>0)) {
               // A complete pending question is saved into the topic being closed, which makes
               // that topic worth keeping.
               if (Status==2) {
                 tt.addQuestion(tq);
                 totalQuestions++;
                 tq=new TriviaQuestion();
                 Status=0;
                 newTopicReady=true;
               }
               else if (Status==1)
                    System.out.println("Question NOT SAVED (no right answer found):"+tq.Question());
               // newTopicReady is set once the current topic has saved a question, and cleared
               // when the topic is stored in vecTrivia.
               if (newTopicReady) {
                   vecTrivia.add(tt);
                   NumberOfTopics++;
                   tt=new TriviaTopic();
                   newTopicReady=false;
                   Status=0;
               }
               else if (tt.getName()!=null) {
                 System.out.println("Section NOT SAVED (no questions found):"+tt.getName());
               }
               // The topic name is the text between '[' and the first ']', e.g. "[Science]" gives
               // "Science".
               tt.setName(aLine.substring(1,aLine.indexOf(']')));
             }
             // "A*:" sets the right answer. It moves Status from 1 to 2 only when question text
             // came first; a later "A*:" overwrites the answer.
             if (aLine.substring(0,3).toUpperCase().equals("A*:")) {
              tq.setRightAnswer(aLine.substring(3));
              if (Status==1)
                 Status++;
             }
             // "A:" lines add wrong answers to the pending question; "A*:" lines never match here
             // because their second character is '*'.
             if (aLine.substring(0,2).toUpperCase().equals("A:")) {
              tq.addBadAnswer(aLine.substring(2));
             }
             // A new "Q:" saves a complete pending question. A question still lacking its right
             // answer is dropped and replaced with a new one.
             if (aLine.substring(0,2).toUpperCase().equals("Q:")) {
               if (Status==2) {
                 tt.addQuestion(tq);
                 totalQuestions++;
                 tq=new TriviaQuestion();
                 Status=0;
                 newTopicReady=true;
               }
               else if (Status==1)
                 tq=new TriviaQuestion();  //the question before had no right answer
               // The text after "Q:" is kept as is, including any space after the colon.
               tq.setQuestion(aLine.substring(2));
               if (Status==0)
                 Status++;
             }
          }
       }
       }
       br.close();
     }
     catch (IOException io)
     {
       System.out.println("Error reading config file [Trivia.txt] (file doesn't exists or I can't access it due to permissology or restrictions.");
       io.printStackTrace();   //show error
     }
     // End of file acts like one more topic header: the last complete question and the last
     // non-empty topic are saved.
     if (Status==2) {
       tt.addQuestion(tq);
       totalQuestions++;
       tq=new TriviaQuestion();
       Status=0;
       newTopicReady=true;
     }
     else if (Status==1)
          System.out.println("Question NOT SAVED (no right answer found):"+tq.Question());
     if (newTopicReady) {
         vecTrivia.add(tt);
         NumberOfTopics++;
     }
     else if (tt.getName()!=null) {
         System.out.println("Section NOT SAVED (no questions found):"+tt.getName());
     }

     System.out.println(totalQuestions+" questions saved.");
     System.out.println(NumberOfTopics+" topics (sections) saved.");
     // Without any admin line a fixed default name is the only admin, so private commands remain
     // usable.
     if (vecAdmins.size()==0)
     {
       vecAdmins.add("ChatMaster");
     }
   }//end ReadConfig


   /**
    * Reads "name value" and parses everything after the first "name " in the line.
    * "QuestionsInTrivia 12" gives 12; "QuestionsInTrivia 0" is out of range and keeps the previous
    * value. Extra spaces before the value make parseInt fail and also keep it.
    */
   private int readIntParam(String line,String param,int valueIfNotFound,int minimum,int maximum) {
     int result=0;
     String aux="";
     if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1) {
       aux=line.substring(line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")+param.toLowerCase().trim().length()+1);
       try {
         result=Integer.parseInt(aux);
         if ((result<minimum)||(result>maximum))  {
           System.out.println(line+" : "+ERR_OUT_OF_RANGE+minimum+" and "+maximum+".");
           result=valueIfNotFound;
         }
       }
       catch (Exception e) {
         System.out.println(line+" : "+ERR_INCORRECT_VALUE);
         result=valueIfNotFound;
       }
       return result;
     }
     else return valueIfNotFound;
   }

   /**
    * Returns everything after the first "name " in the line, untrimmed, or valueIfNotFound when
    * the name is absent. "DefaultRoom Lobby" gives "Lobby".
    */
   private String readStringParam(String line,String param,String valueIfNotFound) {
     String result=valueIfNotFound;
     if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1)
        result=line.substring(line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")+param.toLowerCase().trim().length()+1);
     return result;
   }

   /**
    * The value is lowercased and trimmed before the check, so "RunAtStartup Yes" gives true. A
    * present name with any other value gives false rather than the default.
    */
   private boolean readBoolParam(String line,String param,boolean valueIfNotFound) {
     String aux="";
     boolean result=false;

     if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1)  {
       aux=line.toLowerCase().substring(line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")+param.toLowerCase().trim().length()+1).trim();
       // Only "true", "-1", "on", "yes" or "1" count as true, in any case; any other value gives
       // false.
       result=(aux.equals("true")||aux.equals("-1")||aux.equals("on")||aux.equals("yes")||aux.equals("1"));
     }
     else result=valueIfNotFound;
     return result;
   }

  /**
   * Like readIntParam, but it answers the admin privately. "name ?" sends the help text and
   * current value and changes nothing; a value is trimmed, checked against the range and confirmed
   * or rejected. isACommand is set whenever the name is found.
   */
  private int changeIntParam(String line,String param,int valueIfNotFound,int minimum,int maximum,String usr,String HLPmsg) {
    int result=0;
    String aux="";
    if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1) {
      aux=line.substring(line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")+param.toLowerCase().trim().length()+1).trim();
      if (aux.equals("?"))  {
        sendPrivateMessage(usr,HLPmsg);
        sendPrivateMessage(usr,param+": "+valueIfNotFound);
        isACommand=true;
        return valueIfNotFound;
      }
      else {
        try  {
          result=Integer.parseInt(aux);
          if ((result<minimum)||(result>maximum)) {
            sendPrivateMessage(usr,ERR_OUT_OF_RANGE+minimum+" and "+maximum+".");
            result=valueIfNotFound;
          }
          else {
            sendPrivateMessage(usr,param+" changed to "+result);
          }
        }//end try
        catch (Exception e) {
          sendPrivateMessage(usr,ERR_INCORRECT_VALUE);
          result=valueIfNotFound;
        }//end catch
        // Reached for accepted, out-of-range and unparsable values alike, so each gets its own
        // reply and no ERR_NOT_UNDERSTOOD.
        isACommand=true;
        return result;
      }//end else
    }
    else return valueIfNotFound;
  }

 /**
  * Returns the trimmed text after "name ", or the unchanged current value for "name ?" or when the
  * name is absent. Unlike the numeric version it sends no confirmation.
  */
 private String changeStringParam(String line,String param,String valueIfNotFound,String usr,String HLPmsg) {
    String result=valueIfNotFound;
    String aux="";
    if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1) {
      aux=line.substring(line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")+param.toLowerCase().trim().length()+1).trim();
      if (aux.equals("?")) {
        sendPrivateMessage(usr,HLPmsg);
        sendPrivateMessage(usr,param+": "+valueIfNotFound);
        isACommand=true;
        result=valueIfNotFound;
      }
      else {
       isACommand=true;
       result=aux;
      }
   }//end if
  return result;
  }

  /**
   * Like readBoolParam, with "name ?" showing help and the current value as "true" or "false"
   * without changing it.
   */
  private boolean changeBoolParam(String line,String param,boolean valueIfNotFound,String usr,String HLPmsg) {
   String aux="";
   boolean result=false;

   if (line.toLowerCase().indexOf(param.toLowerCase().trim()+" ")!=-1) {
     int position = line.toLowerCase().indexOf(param.toLowerCase().trim()+" ");
     // As in readBoolParam, the value is lowercased first, so "ON" or "Yes" also count as true.
     aux=line.toLowerCase().substring(position+param.toLowerCase().trim().length()+1).trim();
     if (aux.equals("?")) {
       sendPrivateMessage(usr,HLPmsg);
       sendPrivateMessage(usr,param+": "+((valueIfNotFound)?"true":"false"));
       isACommand=true;
       result=valueIfNotFound;
     }
     else {
       isACommand=true;
        result=(aux.equals("true")||aux.equals("-1")||aux.equals("on")||aux.equals("yes")||aux.equals("1"));
     }
  }
  else result=valueIfNotFound;
  return result;
  }

  // When compatible35 is on, the message is sent line by line (for DigiChat 3.5).
  private void sendMessage(String message) {
      // Each text before a "\n" is sent as its own message. A trailing empty part is not sent:
      // "a\nb\n" sends "a" and "b". Text without a newline is sent once, unchanged.
      if (compatible35)  {
          do {
              int position = message.indexOf("\n");
              if (position>=0) {
                  botAPI.sendMessage(message.substring(0,position));
                  message = message.substring(position+1);
              }
          } while (message.indexOf("\n")!=-1);
          if (message.length()>0) botAPI.sendMessage(message);
      } else botAPI.sendMessage(message);
  }

  // When compatible35 is on, the private message is sent line by line (for DigiChat 3.5).
  private void sendPrivateMessage(String to, String message) {
      // Same splitting as sendMessage, but every part goes privately to the one user.
      if (compatible35) {
          do {
              int position = message.indexOf("\n");
              if (position>=0) {
                  botAPI.sendPrivateMessage(to,message.substring(0,position));
                  message = message.substring(position+1);
              }
          } while (message.indexOf("\n")!=-1);
          if (message.length()>0) botAPI.sendPrivateMessage(to,message);
      } else botAPI.sendPrivateMessage(to,message);
  }

}//end class
