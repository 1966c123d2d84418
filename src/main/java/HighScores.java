/*
 * Keeps three five-entry high score tables (main score, bat hits, holes hit) as name and score
 * arrays, and persists them in record 1 of an RMS record store. The constructor fills defaults.
 * load and save share a fixed byte layout built from readChar/readInt and writeChar/writeInt.
 * isHighScore and addScore pick a table by level (1 bat, 2 hole, anything else main). enterName
 * runs a blocking on-screen keyboard that returns a three-letter name, and drawTable renders one
 * table for display.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class HighScores {

	public int recordSize;
	/**
	 * Each array has six slots while only five are loaded, saved and drawn; addScore uses slot 5
	 * to take the entry pushed off the bottom.
	 */
	public String mainNames[] = new String[6];
	public int mainScores[] = new int[6];
	public String batNames[] = new String[6];
	public int batScores[] = new int[6];
	public String holeNames[] = new String[6];
	public int holeScores[] = new int[6];
	

	public HighScores() {
        // Counts 6 bytes per name and 4 per score over all six slots of each table: 3 × (36 + 24)
        // = 180 bytes. save writes only 5 × 30 = 150 of them, and the rest of the buffer stays
        // zero.
        recordSize = 6 * mainNames.length + 4 * mainScores.length +
        			  6 * batNames.length + 4 * batScores.length +
        			  6 * holeNames.length + 4 * holeScores.length;
		resetDefaults();
	}

	public void resetDefaults() {
		String[] abbrevs = new String[]{"HRM","GPA","EDI","LIL","MAR"};
		for (int i = 0; i < 5; i++) {
			// Names are chosen by taking nextRandom modulo the five abbreviations, so duplicates
			// are possible.
			mainNames[i] = abbrevs[GameUtil.nextRandom() % abbrevs.length];
			batNames[i] = abbrevs[GameUtil.nextRandom() % abbrevs.length];
			holeNames[i] = abbrevs[GameUtil.nextRandom() % abbrevs.length];
			// Main table defaults run from 1,000,000 down to 200,000, bat and hole from 10 down to 2.
			// Slot 5 is left untouched.
			mainScores[i] = 200000 * (5 - i);
			batScores[i] = 2 * (5 - i);
			holeScores[i] = 2 * (5 - i);
		}
	}


	public boolean isHighScore(int score, int level) {
		int[] sc = mainScores;
		if (level == 1) sc = batScores;
		if (level == 2) sc = holeScores;
		// A score equal to the fifth entry does not qualify. Levels other than 1 and 2 use the
		// main table.
		if (score > sc[4]) {
			return true;
		} else {
			return false;
		}
	}
	
	public char readChar(int index, byte[] data) {
		// Big-endian 16-bit char. The high byte is sign-extended by the shift, but the char cast
		// keeps only the low 16 bits, so bytes 0x00, 0x48 give 'H'.
		return (char) ((data[index] << 8) | (data[index + 1] & 0xff));
	}

	public int readInt(int index, byte[] data) {
		// Each byte is masked before shifting so sign extension cannot leak into the higher bytes;
		// the result is a big-endian 32-bit int.
		return ((data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16) | ((data[index + 2] & 0xff) << 8) | (data[index + 3] & 0xff);
	}

	public boolean load() {
		RecordStore rs = null;
		int index = 0;
        byte[] data = null;
		try {
			rs = RecordStore.openRecordStore("PMMSpHighscore", true);
			try {
				if (rs != null) data = rs.getRecord(1);
			} catch (Exception e) {}
			if (data != null) {
				index = 0;
				// Must read in exactly the order save writes. Per entry, each char position holds
				// the main, bat and hole chars, then the main, bat and hole scores follow.
				for (int i = 0; i < 5; i++) {
					// Names are cleared first because the loop below builds them by appending one
					// char at a time. Each entry takes 18 name bytes plus 12 score bytes, so entry
					// i starts at byte 30 × i.
					mainNames[i] = "";
					batNames[i] = "";
					holeNames[i] = "";
					for (int j = 0; j < 3; j++) {
						mainNames[i] = mainNames[i] + readChar(index, data);
						index += 2;
						batNames[i] = batNames[i] + readChar(index, data);
						index += 2;
						holeNames[i] = holeNames[i] + readChar(index, data);
						index += 2;
					}
					mainScores[i] = readInt(index, data);
					index += 4;
					batScores[i] = readInt(index, data);
					index += 4;
					holeScores[i] = readInt(index, data);
					index += 4;
				}
			}
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {}
		// A missing record 1 leaves data null and the store is closed; any other exception ends
		// here, and data then stays null unless the record was already read.
		return (data != null);
	}
			
	/**
	 * Writes the low 16 bits of car high byte first, matching readChar. It returns the byte count
	 * so the caller can advance its index.
	 */
	public int writeChar(int car, int index, byte[] data) {
		data[index] = (byte) (0xff & (car >> 8));
		data[index + 1] = (byte) (0xff & car);
		return 2;
	}
	
	/**
	 * Stores number high byte first, matching readInt, and returns 4 for the caller's index.
	 */
	public int writeInt(int number, int index, byte[] data) {
		data[index] = (byte) (0xff & (number >> 24));
		data[index + 1] = (byte) (0xff & (number >> 16));
		data[index + 2] = (byte) (0xff & (number >> 8));
		data[index + 3] = (byte) (0xff & (number));
		return 4;
	}
	
	public void save() {
		int index = 0;
		RecordStore rs = null;
        byte[] oldData = null;
        byte[] saveData = null;
		try {
			rs = RecordStore.openRecordStore("PMMSpHighscore", true);
			try {
				// A failed read of record 1 means the record does not exist yet. That decides
				// below between adding a new record and overwriting.
				if (rs != null) oldData = rs.getRecord(1);
			} catch (Exception e) {
				oldData = null;
			}

			saveData = new byte[recordSize];

			index = 0;
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 3; j++) {
					// Every name must have at least three chars. A shorter one throws here, the
					// catch closes the store, and nothing is written.
					index += writeChar(mainNames[i].charAt(j), index, saveData);
					index += writeChar(batNames[i].charAt(j), index, saveData);
					index += writeChar(holeNames[i].charAt(j), index, saveData);
				}
				index += writeInt(mainScores[i], index, saveData);
				index += writeInt(batScores[i], index, saveData);
				index += writeInt(holeScores[i], index, saveData);
			}
				
			if (oldData == null) {
				// In a fresh store, RMS gives the first added record ID 1, which is the ID load
				// reads.
				rs.addRecord(saveData, 0, recordSize);
			} else {
				rs.setRecord(1, saveData, 0, recordSize);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// A failed write still releases the store.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception closed) {}
		}
	}		

	public String enterName(PinballCanvas p, int screenWidth, int screenHeight, int table, int index, String oldName) {
		int focus = 0;
		String alphabet;
		String tableName = "";
		char[] name = new char[3];
		int cursorState = 0;
		int width = 0;
		int newCursorState = 1;
		int clr = 0;
		// active and inactive are the key images for the selected key and the other keys. Their
		// size sets the grid spacing, one pixel wider and taller than the image.
		Image active = PinballCanvas.loadImage("active.pim", (char) 0), inactive = PinballCanvas.loadImage("inactive.pim", (char) 0);
		boolean drawCursor = false;
		boolean drawAll = true;
		String scoreStr;
		int minY = 0;
		// alphabet is laid out as 4 rows of alphabet.length() / 4 keys. Selecting '<' deletes and
		// '$' confirms.
		alphabet = GameUtil.getLine(83);
		// index is the 1-based player number, hence index - 1.
		int score = LevelManager.savedScore[index - 1];
		if (table == 1) {
			tableName = GameUtil.getLine(119);
			score = LevelManager.savedBatHits[index - 1];
		} else if (table == 2) {
			tableName = GameUtil.getLine(120);
			score = LevelManager.savedHolesHit[index - 1];
		} else {
			tableName = GameUtil.getLine(82);
		}
		scoreStr = Ticker.formatNumber(score);

        // x centres the key grid horizontally. The name and score are right-aligned to that grid's
        // right edge.
        width = alphabet.length() / 4;
        int x = (screenWidth - width * (inactive.getWidth() + 1)) / 2;
        
        if (oldName != null) {
	        name = oldName.toCharArray();
    	    cursorState = alphabet.length() - 1;
            focus = 3;
		}
		boolean large = false;
		// Short screens shift the text up 6 pixels and the grid up one key height. They also skip
		// the logo, and the player line takes a lower row.
		if (PinballCanvas.screenHeight > 190) {
			large = true;
		} else {
			minY = -6;
		}


        while (true) {
			p.waitForKeys(false);

			// drawAll repaints the whole screen after any edit. Cursor moves only set drawCursor,
			// which redraws the two keys involved.
			if (drawAll) {
				drawAll = false;
				PinballCanvas.screenGraphics.setColor(0x000000);
				PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				PinballCanvas.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				if (p.loadingImage != null) PinballCanvas.screenGraphics.drawImage(p.loadingImage, screenWidth / 2 - p.loadingImage.getWidth() / 2, (screenHeight - p.loadingImage.getHeight()) / 2, 0);
				if (p.logoImage != null && PinballCanvas.screenHeight > 190) {
					PinballCanvas.screenGraphics.drawImage(p.logoImage, (screenWidth / 2 - p.logoImage.getWidth() / 2), 0, 0);
				}
				p.drawShadedRows(minY + (screenHeight / 2 - Ticker.charHeight * 4 + 2), 0, screenWidth, 10);
				p.drawShadedRows(minY + (screenHeight / 2 - Ticker.charHeight * 3 + 2), 0, screenWidth, 10);
				p.drawShadedRows(minY + (screenHeight / 2 - Ticker.charHeight * (2 - (large ? 1 : 0)) + 2), 0, screenWidth, 10);

				Ticker.drawString(x, minY + screenHeight / 2 - Ticker.charHeight * 4, tableName);
				Ticker.drawString(x + width * (inactive.getWidth() + 1) - scoreStr.length() * Ticker.charWidth, minY + screenHeight / 2 - Ticker.charHeight * 3, scoreStr);

				Ticker.drawString(x, minY + screenHeight / 2 - Ticker.charHeight * (2 - (large ? 1 : 0)), GameUtil.getLine(30) + index);
				Ticker.drawString(x + width * (inactive.getWidth() + 1) - 3 * Ticker.charWidth, minY + screenHeight / 2 - Ticker.charHeight * (2 - (large ? 1 : 0)), String.valueOf(name));

				// character grid: 4 rows of width keys each
				for (int j = 0; j < 4; j++) {
					for (int i = 0; i < width; i++) {
						int ix = x + i * (inactive.getWidth() + 1);
						int iy = screenHeight / 2 + 8 - inactive.getHeight() * (large ? 0 : 1) + (inactive.getHeight() + 1 + (large ? 1 : 0)) * j;
						PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
						PinballCanvas.screenGraphics.drawImage(inactive, ix, iy, 0);
						Ticker.drawChar(ix + 1, iy + 2, alphabet.charAt(i + width * j), false);
					}
				}
				PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				PinballCanvas.screenGraphics.setColor(0x5bd15d);
				int ix = x + width * (inactive.getWidth() + 1) - 3 * Ticker.charWidth;
				int iy = minY + screenHeight / 2 + 1 - Ticker.charHeight * (large ? 0 : 1);
				for (int ch = 0; ch < 3; ch++) {
					PinballCanvas.screenGraphics.fillRect(ix + ch * Ticker.charWidth, iy, Ticker.charWidth - 2, 2);
				}
				drawCursor = true;
			}
			
			// While a letter slot is still open, its underline pulses: clr cycles 0 to 20, so the
			// colour runs from (91, 209, 93) up to (251, 249, 253).
			if (focus < 3) {
				clr += 1;
				if (clr > 20) clr = 0;
				PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				PinballCanvas.screenGraphics.setColor(91 + (clr * 8), 209 + (clr * 2), 93 + (clr * 8));
				int ix = x + width * (inactive.getWidth() + 1) - 3 * Ticker.charWidth;
				int iy = minY + screenHeight / 2 + 1 - Ticker.charHeight * (large ? 0 : 1);
				PinballCanvas.screenGraphics.fillRect(ix + focus * Ticker.charWidth, iy, Ticker.charWidth - 2, 2);
				if (!drawCursor) p.flushGraphics();
			}
			if (drawCursor) {
				drawCursor = false;
					// redraw the previously selected key as inactive, then the current one as active
					int ix = x + newCursorState % width * (inactive.getWidth() + 1);
					int iy = screenHeight / 2 + 8 - inactive.getHeight() * (large ? 0 : 1) + (inactive.getHeight() + 1 + (large ? 1 : 0)) * (newCursorState / width);
					PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					PinballCanvas.screenGraphics.drawImage(inactive, ix, iy, 0);
					Ticker.drawChar(ix + 1, iy + 2, alphabet.charAt(newCursorState), false);
					newCursorState = cursorState;
					ix = x + cursorState % width * (inactive.getWidth() + 1);
					iy = screenHeight / 2 + 8 - inactive.getHeight() * (large ? 0 : 1) + (inactive.getHeight() + 1 + (large ? 1 : 0)) * (cursorState / width);
					PinballCanvas.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					PinballCanvas.screenGraphics.drawImage(active, ix, iy, 0);
					Ticker.drawChar(ix + 1, iy + 2, alphabet.charAt(newCursorState), false);
					p.flushGraphics();
			}
			newCursorState = cursorState;
			PinballCanvas.pollKeys();

			// key bits: 1 selects, 4 deletes, 0x20/0x40 move a row, 8/0x10 move a column
			if ((((PinballCanvas.keyState & 1) > 0) && alphabet.charAt(cursorState) == '<') || ((PinballCanvas.keyState & 4) > 0)) {
				focus--;
				if (focus < 0) focus = 0;
				name[focus] = ' ';
				drawAll = true;
			} else if ((PinballCanvas.keyState & 1) > 0) {
				drawAll = true;
				if (alphabet.charAt(cursorState) == '$') {
					break;
				} else {
					// With all three slots filled, selecting another letter changes nothing, and
					// focus is held at 3.
					if (focus < 3) { 
						name[focus] = alphabet.charAt(cursorState);
					} 
					
					focus++;
					if (focus == 3) {
						p.waitForKeys(false);
						// After the third letter, the cursor jumps to the last key so the next
						// select can confirm.
						cursorState = alphabet.length() - 1;
					}
					if (focus > 3) {
						focus = 3;
					}
				}
			} else if ((PinballCanvas.keyState & 0x20) > 0) {
				drawCursor = true;
				cursorState -= width;
				// Vertical moves wrap within the column. With width 10, moving up from key 3 gives
				// -7, and adding 40 gives key 33.
				if (cursorState < 0) {
					cursorState += width * 4;
				}
			} else if ((PinballCanvas.keyState & 0x40) > 0) {
				drawCursor = true;
				cursorState += width;
				if (cursorState >= width * 4) {
					cursorState -= width * 4;
				} 
			} else if ((PinballCanvas.keyState & 8) > 0) {
				drawCursor = true;
				cursorState--;
				// Horizontal moves walk the alphabet in order across rows. Left wraps only from
				// key 0, to the end of the first row. Right past the last key (width 10: 40) goes
				// to 30, the first key of the last row.
				if (cursorState == -1) cursorState = width - 1;
			} else if ((PinballCanvas.keyState & 0x10) > 0) {
				drawCursor = true;
				cursorState++;
				if (cursorState == width * 4) cursorState -= width;
			}

			GameUtil.sleep(10);
		}

		return String.valueOf(name);
	}


	public void addScore(String name, int score, int level) {
		int[] sc = mainScores;
		String[] nm = mainNames;
		if (level == 1) {
			sc = batScores;
			nm = batNames;
		}
		if (level == 2) {
			sc  = holeScores;
			nm = holeNames;
		}
		for (int i = 4; i >= 0; i--) {
			// Insertion by bubbling up from the bottom. With scores [10,8,6,4,2] and score 7,
			// steps i=4, 3 and 2 each move the lower entry down one slot, giving [10,8,7,6,4] with
			// 2 in slot 5. A score equal to an existing one lands below it.
			if (score > sc[i]) {
				sc[i + 1] = sc[i];
				nm[i + 1] = nm[i];
				sc[i] = score;
				nm[i] = name;
			}
		}
	}
	
	public int drawTable(int level, int offsetY) {
		String tableName;		
		int fraction = 10;
		
		for (int i = 0; i < 5; i++) {
			String scoreStr = "";
			String name = "";
			int score = 0;
			tableName = GameUtil.getLine(73);
			name = mainNames[i];
			score = mainScores[i];
			if (level == 1) {
				tableName = GameUtil.getLine(74);
				name = batNames[i];
				score = batScores[i];
			} else if (level == 2) {
				tableName = GameUtil.getLine(75);
				name = holeNames[i];
				score = holeScores[i];
			}
			scoreStr = Ticker.formatNumber(score);
			
			// Only the first row draws the table title, at the x value -1000.
			if (i == 0) Ticker.drawString(-1000, offsetY + 4 + i * (Ticker.charHeight + 3), tableName);
			// Each row is charHeight + 3 pixels tall. The rank and name are inset width / 10 from
			// the left, and the score is right-aligned with the same margin.
			Ticker.drawString(Ticker.width / fraction, offsetY + 22 + i * (Ticker.charHeight + 3), (i + 1) + " " + name);
			Ticker.drawString(Ticker.width - scoreStr.length() * Ticker.charWidth - Ticker.width / fraction, offsetY + 22 + i * (Ticker.charHeight + 3), scoreStr );
		}
		// Returns the y just below the fifth row, so the caller can place whatever comes next.
		return offsetY + 22 + 5 * (Ticker.charHeight + 3);
	}
}
