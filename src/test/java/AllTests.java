import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests in the order they need: the first start, what the running MIDlet does, then exit.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, DictionaryTest.class, ExitTest.class})
public class AllTests {
}
