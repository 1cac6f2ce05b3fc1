import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs TriviaBot as main does, on the console stand-in, in Surefire's working folder
 * (target/test-run). Each test gives its bot a room of its own, so the bots of earlier tests
 * don't disturb it.
 */
public class TriviaBotTest {

   /**
    * Shared by every test, and bots from earlier tests keep printing into it, so expect searches
    * only past seen.
    */
   static final ByteArrayOutputStream printed=new ByteArrayOutputStream();
   PrintStream typed;
   int seen;

   @BeforeClass
   public static void captureOutput() {
     // Autoflush makes each println land in the buffer at once, and stderr goes to the same buffer
     // so error output can be matched too.
     System.setOut(new PrintStream(printed,true));
     System.setErr(System.out);
   }

   static String config(String room,String settings) {
     // Settings appended after this template repeat some keys (TimeBetweenTrivias 1,
     // QuestionsInTrivia 3), and the tests expect the later value to win.
     return "DefaultRoom "+room+"\nTimeBetweenQuestions 0\nTimeBetweenTrivias 600\nQuestionsInTrivia 1\n"+
            "[Sea]\nQ:Largest ocean?\nA*:Pacific Ocean\nA:Indian Ocean\n"+settings;
   }

   static void writeConfig(String text) throws IOException {
     FileWriter writer=new FileWriter("trivia.txt");
     writer.write(text);
     writer.close();
   }

   // Starts a bot on an input that stays open (end of input would exit the JVM).
   void start() throws IOException {
     // System.in must be replaced before the bot is built, since the console reader wraps whatever
     // System.in is at connect time.
     PipedOutputStream pipe=new PipedOutputStream();
     System.setIn(new PipedInputStream(pipe));
     // Autoflush so each typed line reaches the pipe at once.
     typed=new PrintStream(pipe,true);
     // Marks the end of earlier output so only this bot's text is matched.
     seen=printed.toString().length();
     new TriviaBot(new String[]{"TriviaBot","secret","localhost","1"});
   }

   void type(String line) {
     typed.println(line);
   }

   // Waits for text printed after the last text expected; returns what was printed in between.
   String expect(String text) throws InterruptedException {
     // 100 tries of 100 ms gives each expected text about 10 seconds.
     for (int tries=0;tries<100;tries++) {
       String all=printed.toString();
       int at=all.indexOf(text,seen);
       if (at>=0) {
         String between=all.substring(seen,at);
         // Moving past the match makes expected texts match in order and never twice.
         seen=at+text.length();
         return between;
       }
       Thread.sleep(100);
     }
     fail("Not printed: "+text+"\nafter:\n"+printed.toString().substring(seen));
     // fail always throws, so this return only satisfies the compiler.
     return null;
   }

   @Test
   public void greetsWithTopicsAndStartsOrSaysItHasNoConfig() throws Exception {
     // The unclosed "[Misc" line must not show up among the topics, and the question count stays
     // 2.
     writeConfig(config("Lobby","WaitForAnswer 30\n[Art]\nQ:Who painted the Mona Lisa? [1 name]\nA*:Leonardo\n[Misc\n"));
     start();
     expect("Entered room Lobby.");
     type("Joe: hello");
     expect("[Lobby] Hi!, I'm a trivia bot, ready to play!");
     expect("[Lobby] I have questions for the following topics: Sea, Art. Number of questions in my database: 2");
     expect("[Lobby] We are ready to start a new trivia!");

     new java.io.File("trivia.txt").delete();
     start();
     type("Joe: hello");
     expect("My config file has not been created yet. I haven't questions to do.");
   }

   @Test
   public void pickANumberLocksOutAWrongPlayerAndScoresTheRightOne() throws Exception {
     writeConfig(config("Pick","TriviaMode 1\nWaitForAnswer 30\n"));
     start();
     type("Ann: hi");
     expect("[Pick] Question 1/1: SEA: Largest ocean?");
     // the options are "[1] ...\n[2] ..." in a random order
     String right=expect("] Pacific Ocean").endsWith("[1")?"1":"2";
     String wrong=right.equals("1")?"2":"1";
     type("Bob: "+wrong);
     // The repeated answer is what draws the warning.
     type("Bob: "+wrong);
     expect("[to Bob] You can answer only once per question.");
     type("Cat: "+right);
     expect("[Pick] Cat, your answer is right!\nSCORES: Cat  [1 pts.]");
   }

   @Test
   public void hintModeHintsAndTakesAnyCasePlainModeOnlyAsks() throws Exception {
     writeConfig(config("Hint","TriviaMode 0\nWaitForAnswer 30\n"));
     start();
     type("Ann: hi");
     // Each word keeps its first letter, and the rest become "_ ": "Pacific" gives P and 6 blanks,
     // "Ocean" gives O and 4.
     expect("[Hint] Question 1/1: SEA: Largest ocean?\n[Hint] Hint: P _ _ _ _ _ _   O _ _ _ _ ");
     type("Dan: pacific OCEAN");
     expect("[Hint] Dan, your answer is right!");

     writeConfig(config("Plain","TriviaMode 2\nWaitForAnswer 30\n"));
     start();
     type("Ann: hi");
     expect("[Plain] Question 1/1: SEA: Largest ocean?");
     type("Dan: Pacific Ocean");
     String between=expect("[Plain] Dan, your answer is right!");
     assertFalse(between.contains("[Plain] Hint") || between.contains("[Plain] [1]"));
   }

   @Test
   public void revealsTheAnswerOnTimeoutAndStartsTheNextTrivia() throws Exception {
     writeConfig(config("Quiet","TriviaMode 2\nWaitForAnswer 1\nTimeBetweenTrivias 1\n"));
     start();
     type("Ann: hi");
     expect("[Quiet] Question 1/1: SEA: Largest ocean?");
     expect("[Quiet] There were no right answers; the answer is Pacific Ocean");
     expect("[Quiet] Trivia finished.\n[Quiet] Next trivia will start in 1 seconds.");
     // 1.5 s is past the 1 s pause, so the next trivia has begun before stop.
     Thread.sleep(1500);
     type("ChatMaster> stop");
     assertTrue(expect("[Quiet] Trivia stopped.").contains("[Quiet] We are ready to start a new trivia!"));
     // A further second with nothing for this room shows that stop left no timer running.
     Thread.sleep(1000);
     assertFalse(printed.toString().substring(seen).contains("[Quiet]"));
   }

   @Test
   public void adminCommandsByPrivateMessage() throws Exception {
     // With RunAtStartup no, the room waits for an admin start, as the greeting in Games says.
     writeConfig(config("Admin","admin Boss\nRunAtStartup no\n"));
     start();
     type("Eve> help");
     expect("[to Eve] You are NOT an authorized administrador for this bot.");
     type("Boss> help");
     expect("[to Boss] You can control the bot");
     expect("[to Boss] Type <name_of_parameter> ?");
     type("Boss> questionsintrivia ?");
     expect("[to Boss] QuestionsInTrivia sets the number of questions");
     expect("[to Boss] QuestionsInTrivia: 1");
     type("Boss> questionsintrivia 5");
     expect("[to Boss] QuestionsInTrivia changed to 5");
     type("Boss> questionsintrivia 1000");
     expect("[to Boss] The value is out of range. The value must be between 1 and 999.");
     type("Boss> questionsintrivia many");
     expect("[to Boss] The value is incorrect.");
     type("Boss> dance");
     expect("[to Boss] Command invalid or not recognized.");
     type("Boss> start");
     expect("[Admin] We are ready to start a new trivia!");
     type("Boss> stop");
     expect("[Admin] Trivia stopped.");
     type("Boss> room Games");
     expect("Entered room Games.");
     type("Eve: hi");
     expect("[Games] Hi!, I'm a trivia bot, ready to play!");
     expect("[Games] Please tell to administrators to send me the order to start.");

     // Typed without waiting, so readconfig must be handled before the query that follows it.
     writeConfig(config("Admin","admin Boss\nQuestionsInTrivia 4\n"));
     type("Boss> readconfig");
     type("Boss> questionsintrivia ?");
     expect("[to Boss] QuestionsInTrivia: 4");
   }

   @Test
   public void compatible35SendsOneLineAMessage() throws Exception {
     writeConfig(config("Old","compatible35 on\n"));
     start();
     type("Ann: hi");
     expect("[Old] We are ready to start a new trivia!\n[Old] Just be the first typing the number");
   }

   @Test
   public void roundEndsWhenQuestionsRunOutAndYesCountsInAnyCase() throws Exception {
     // Only one question exists, so a trivia of 3 ends after question 1/3, and "Yes" must count in
     // any case.
     writeConfig(config("Short","RunAtStartup Yes\nQuestionsInTrivia 3\nTriviaMode 2\nWaitForAnswer 1\n"));
     start();
     type("Ann: hi");
     expect("[Short] We are ready to start a new trivia!");
     expect("[Short] Question 1/3: SEA: Largest ocean?");
     expect("[Short] There were no right answers; the answer is Pacific Ocean");
     expect("[Short] Trivia finished.");
   }
}
