/*
 * Walks chapter 1 to its exit and checks that the debriefing already shows chapter 2 as current
 * and open, then that the record store "XIII" holds the same progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FinishChapterTest
{
	@Test
	public void reachingTheExitShowsTheDebriefingThenOpensAndSavesChapterTwo() throws Exception
	{
		Emulator.newGame();
		assertTrue("chapter complete", Emulator.walkRightUntilState(16, 25000));
		assertTrue("debriefing", Emulator.waitForState(10, 5000));
		assertEquals(2, Emulator.canvasInt("chapter"));
		assertEquals(2, Emulator.canvasInt("maxChapter"));
		Emulator.press('5');
		assertTrue("chapter 2 loads", Emulator.waitForState(9, 10000));

		RecordStore store = RecordStore.openRecordStore("XIII", false);
		// Reads the first record from the enumeration: its byte 0 is the chapter and byte 1 the
		// number of open chapters.
		byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		assertEquals("saved chapter", 2, saved[0]);
		assertEquals("saved open chapters", 2, saved[1]);
	}
}
