/*
 * Runs one animated board object of a falling-block game: its state bytes and sprite frames and,
 * for kind 1, the falling piece held in the engine's pieceCells and grid. tick, called with a
 * negative action each step, advances the frame and runs the phase countdown in state[10] and
 * state[4]. For kind 1 it also turns key presses into rotate calls, and the end of the countdown
 * calls onLanded, which steps the piece down through move. move and rotate rewrite grid bits and
 * engine flags (reverting, spawningFresh, freshPending, endCondition) and hand control back to the
 * engine through register. paint draws the object, the piece cells or the removed-cell effect, and
 * checkCollision tracks visibility in valid; until init sets frames and a position, state[7] is -1
 * and paint draws nothing.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Piece {
    /**
     * These values match the state[10] phases handled in tick: phase 5 ends the object after its
     * animation, and phases 4 and 0 alternate during the countdown.
     */
    static final byte STATE_LANDED = 5;

    static final byte STATE_FALLING = 4;

    static final byte STATE_IDLE = 0;

    /**
     * Last result of checkCollision; only a change of this value sets mapDirty bit 2.
     */
    protected boolean valid;

    /**
     * Owning engine; move and rotate read and rewrite its grid, pieceCells and flags directly.
     */
    protected GameEngine board;

    static int[] table = { 273678753, 689963808, -1991245422 };

    /**
     * Slots: 0,1 grid x,y used for sorting and visibility; 2,3 start x,y; 4 countdown; 6 frame; 7
     * active sprite group or -1; 8 tval; 9 animation id; 10 phase; 11 set to 2 when frames are
     * given.
     */
    protected byte[] state;

    /**
     * Sprite groups, indexed by state[7] for the object itself and by a cell's kind
     * (pieceCells[i][2]) when piece cells are drawn.
     */
    protected int[][] cells;

    /**
     * Bits 0 to 3 give the frame rate used by tick; bits 4 to 9 give the kind that picks behaviour
     * in tick, paint and getKind.
     */
    protected int mode;

    /**
     * Slots 0,1 hold a screen position filled through toScreen; slot 2 is a step countdown that
     * calls tick(8, 0) when it reaches zero.
     */
    protected short[] offset;

    public Piece(GameEngine owner, int offsetLen, int stateLen) {
	this.board = owner;
	// A size of zero or less falls back to 3 and 12, the smallest sizes that hold offset[2] and
	// state[11].
	if (offsetLen <= 0) {
	    offsetLen = 3;
	}
	if (stateLen <= 0) {
	    stateLen = 12;
	}
	offset = new short[offsetLen];
	state = new byte[stateLen];
	// A negative state[7] means inactive, so paint returns at once and tick advances no frames.
	state[7] = -1;
    }

    /**
     * Moves the falling piece by the given offset. In the grid, bit 15 marks
     * an occupied cell and bit 25 a cell of the falling piece.
     */
    void move(int cellX, int cellY, boolean bSettle) {
	int numBlocked = 0;
	// First pass: the game ends if the top row of any piece column is occupied while no revert
	// runs; otherwise every on-board cell gets bit 25 (33554432 is 1 << 25) so the settle pass can
	// walk up the piece's columns.
	for (int i = 0; i < this.board.pieceCells.length; i++) {
	    if ((this.board.grid[0][this.board.pieceCells[i][0]] >> 15 & 1) == 1
		    && !this.board.reverting) {
		this.board.endCondition = 2;
		this.board.register(0, 11, true);
		return;
	    }
	    // Cells with a negative row are above the board and have no grid slot.
	    if (this.board.pieceCells[i][1] >= 0) {
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= 0xfdffffff;
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] |= 33554432;
	    }
	}
	if (bSettle) {
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// A cell freezes when it sits on the bottom row, or when its target is occupied while its
		// own slot is still empty.
		if (this.board.pieceCells[i][1] >= 0
			&& (this.board.pieceCells[i][1] >= this.board.grid.length - 1 || (this.board.grid[this.board.pieceCells[i][1] + cellY][this.board.pieceCells[i][0]
				+ cellX] >> 15 & 1) == 1
				&& (this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] >> 15 & 1) == 0)) {
		    this.board.reverting = true;
		    this.board.spawningFresh = true;
		    // Walks up the column while bit 25 is set: clears bit 25, sets bit 15 (32768), clears
		    // bits 16 to 23 and writes in the kind of the piece cell at that row. Example: cells
		    // at rows 11 and 10 of a 12-row grid both become occupied with their own kinds, and
		    // the walk stops at unmarked row 9.
		    for (int j = 0; this.board.pieceCells[i][1] - j >= 0
			    && (this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] >> 25 & 1) == 1; j++) {
			this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] &= 0xfdffffff;
			this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] &= 0xffff7fff;
			this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] |= 32768;
			this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] &= 0xff00ffff;
			// Looks for the piece cell at exactly this row and column to copy its kind; break
			// keeps the first match.
			for (int k = 0; k < this.board.pieceCells.length; k++) {
			    if (this.board.pieceCells[k][0] == this.board.pieceCells[i][0]
				    && this.board.pieceCells[k][1] == this.board.pieceCells[i][1]
					    - j) {
				this.board.grid[this.board.pieceCells[i][1] - j][this.board.pieceCells[i][0]] |= this.board.pieceCells[k][2] << 16;
				break;
			    }
			}
		    }
		}
	    }
	}
	// Each cell is tested and shifted on its own; the piece counts as landed (freshPending) only once
	// every cell is blocked.
	for (int i = 0; i < this.board.pieceCells.length; i++) {
	    // A cell still above the board whose column top is occupied ends the game.
	    if ((this.board.grid[0][this.board.pieceCells[i][0]] >> 15 & 1) == 1
		    && this.board.pieceCells[i][1] < 0) {
		this.board.endCondition = 2;
		this.board.register(0, 11, true);
		return;
	    }
	    // Rows past the bottom are skipped and count neither as blocked nor as moved.
	    if (this.board.pieceCells[i][1] >= this.board.grid.length) {
		continue;
	    }
	    // Cells above the board are never tested against the grid, only against the bottom edge.
	    // Example: with 5 cells, 2 blocked and 3 free, the 3 shift and freshPending is not set.
	    if (this.board.pieceCells[i][1] + cellY >= this.board.grid.length
		    || this.board.pieceCells[i][1] >= 0
		    && (this.board.grid[this.board.pieceCells[i][1] + cellY][this.board.pieceCells[i][0]
			    + cellX] >> 15 & 1) == 1) {
		numBlocked++;
		if (this.board.pieceCells[i][1] >= 0) {
		    this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= 0xfdffffff;
		}
		if (numBlocked == this.board.pieceCells.length) {
		    this.board.freshPending = true;
		}
		continue;
	    }
	    if (this.board.pieceCells[i][1] >= 0) {
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= 0xfdffffff;
	    }
	    this.board.pieceCells[i][0] += cellX;
	    this.board.pieceCells[i][1] += cellY;
	}
	if (this.board.freshPending) {
	    // The row of the first cell is taken as the landing row before the merge checks.
	    this.board.landingRow = this.board.pieceCells[0][1];
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// Each cell whose findCells count reaches 3 or more adds one merge, as long as the first
		// cell's kind is below 5.
		if (this.board.findCells(this.board.pieceCells[i][0],
			this.board.pieceCells[i][1], this.board.pieceCells[i][2]) >= 3
			&& this.board.pieceCells[0][2] < 5) {
		    this.board.mergeCount++;
		    this.board.clearedTotal++;
		    this.board.recountCells();
		}
	    }
	    // With pieceCells null, rotate returns at once until a new piece is set.
	    this.board.pieceCells = null;
	    if (this.board.pieceVisuals.size() > 1) {
		// removeElement inside the index loop shifts later elements down, so one pass can skip
		// some; the while repeats passes until at most one element remains.
		while (this.board.pieceVisuals.size() > 1) {
		    for (int h = 0; h < this.board.pieceVisuals.size(); h++) {
			Piece c = (Piece) this.board.pieceVisuals.elementAt(h);
			if (c != this.board.cursor) {
			    this.board.pieceVisuals.removeElement(c);
			}
		    }
		}
	    }
	    // A pending selection hands over with register code 8; otherwise play resumes with code 7.
	    if (this.board.selectedSet.size() != 0) {
		this.board.register(0, 8, true);
		return;
	    }
	    this.board.playing = true;
	    this.board.register(0, 7, true);
	}
    }

    /**
     * Rows above the board count as free and rows past the bottom as not; the column is not
     * range-checked here, so callers test it first.
     */
    boolean isFree(int row, int col) {
	if (row < 0
		|| row < this.board.grid.length
		&& (this.board.grid[row][col] >> 15 & 1) != 1) {
	    return true;
	}
	return false;
    }

    /**
     * Steps the piece one row down with settling, then restarts the countdown: 1 step after a
     * fresh spawn, otherwise board.lives steps; 24 in mapDirty sets bits 3 and 4.
     */
    private void onLanded(int flags) {
	if (this.cells == null) {
	    return;
	}
	move(0, 1, true);
	if (this.board.spawningFresh) {
	    this.state[4] = 1;
	} else {
	    this.state[4] = this.board.lives;
	}
	this.board.mapDirty |= 24;
	this.board.renderer.refresh();
    }

    void deactivate() {
	this.state[7] = -1;
    }

    /**
     * Returns without work when there is no piece, a revert is running or the phase is -1.
     */
    void rotate(int key, boolean bNext) {
	if (key == -1 || this.state[10] == -1 || this.board.reverting
		|| this.board.pieceCells == null) {
	    return;
	}
	// pc holds five cells, so the piece may have at most five; the type cases write up to index 4,
	// and type 0 loops over all five.
	byte[][] pc = new byte[5][3];
	// overlayCells keeps the positions from before the key press.
	this.board.overlayCells = new byte[this.board.pieceCells.length][2];
	for (int i = 0; i < this.board.pieceCells.length; i++) {
	    this.board.overlayCells[i][0] = this.board.pieceCells[i][0];
	    this.board.overlayCells[i][1] = this.board.pieceCells[i][1];
	}
	for (int i = 0; i < this.board.pieceCells.length; i++) {
	    pc[i][0] = this.board.pieceCells[i][0];
	    pc[i][1] = this.board.pieceCells[i][1];
	    pc[i][2] = this.board.pieceCells[i][2];
	}
	// For left and right, moved counts the cells that can shift; any nonzero count triggers the
	// redraw at the end, even when move is not called.
	int moved = 0;
	switch (key) {
	case 0:
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		if (this.board.pieceCells[i][0] > 0
			&& isFree(pc[i][1], pc[i][0] - 1)) {
		    moved++;
		}
	    }
	    if (moved == this.board.pieceCells.length) {
		move(-1, 0, false);
	    }
	    break;
	case 1:
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// A cell in the last column (index length - 1) can't move right.
		if (this.board.pieceCells[i][0] > this.board.grid[0].length - 2
			|| !isFree(pc[i][1], pc[i][0] + 1)) {
		    continue;
		}
		moved++;
	    }
	    if (moved == this.board.pieceCells.length) {
		move(1, 0, false);
	    }
	    break;
	case 2:
	    // Kinds above 4 don't turn.
	    if (this.board.pieceCells[0][2] > 4) {
		break;
	    }
	    int turnKey;
	    if (this.board.renderer.reverseRotation) {
		turnKey = -1;
	    } else {
		turnKey = -2;
	    }
	    // turnKey -1 or -2 sets the direction from reverseRotation; the switches below handle
	    // turns 0 to 3.
	    this.board.currentTurn = (byte) GameCanvas.moveCursor(
		    this.board.currentTurn, 4, turnKey, 7);
	    // moved is 3 here so the redraw runs whether or not the turn sticks.
	    moved = 3;
	    switch (this.board.activePieceType) {
	    // Type 0 lays five cells in a line through old cell 2. Example: with cell 2 at (5,10),
	    // turn 0 gives x 3 to 7 on row 10, and turn 1 gives rows 12 down to 8 in column 5.
	    case 0:
		switch (this.board.currentTurn) {
		case 0:
		    for (int i = 0; i < pc.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] - 2 + i);
			this.board.pieceCells[i][1] = pc[2][1];
		    }
		    break;
		case 1:
		    for (int i = 0; i < pc.length; i++) {
			this.board.pieceCells[i][0] = pc[2][0];
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + 2 - i);
		    }
		    break;
		case 2:
		    for (int i = 0; i < pc.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] + 2 - i);
			this.board.pieceCells[i][1] = pc[2][1];
		    }
		    break;
		case 3:
		    for (int i = 0; i < pc.length; i++) {
			this.board.pieceCells[i][0] = pc[2][0];
			this.board.pieceCells[i][1] = (byte) (pc[2][1] - 2 + i);
		    }
		    break;
		}
		break;
	    // Type 1 places a three-cell bar and cell 4 on opposite sides of cell 3, which keeps its
	    // place. Turn 0: the bar is on row y+1 at x-1 to x+1, and cell 4 is at (x, y-1).
	    case 1:
		switch (this.board.currentTurn) {
		case 0:
		    for (int i = 0; i < 3; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[3][0] + i - 1);
			this.board.pieceCells[i][1] = (byte) (pc[3][1] + 1);
		    }
		    this.board.pieceCells[4][0] = pc[3][0];
		    this.board.pieceCells[4][1] = (byte) (pc[3][1] - 1);
		    break;
		case 1:
		    for (int i = 0; i < 3; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[3][0] + 1);
			this.board.pieceCells[i][1] = (byte) (pc[3][1] + 1 - i);
		    }
		    this.board.pieceCells[4][0] = (byte) (pc[3][0] - 1);
		    this.board.pieceCells[4][1] = pc[3][1];
		    break;
		case 2:
		    for (int i = 0; i < 3; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[3][0] + 1 - i);
			this.board.pieceCells[i][1] = (byte) (pc[3][1] - 1);
		    }
		    this.board.pieceCells[4][0] = pc[3][0];
		    this.board.pieceCells[4][1] = (byte) (pc[3][1] + 1);
		    break;
		case 3:
		    for (int i = 0; i < 3; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[3][0] - 1);
			this.board.pieceCells[i][1] = (byte) (pc[3][1] - 1 + i);
		    }
		    this.board.pieceCells[4][0] = (byte) (pc[3][0] + 1);
		    this.board.pieceCells[4][1] = pc[3][1];
		    break;
		}
		break;
	    // Type 2 ignores currentTurn and cycles the places of cells 0, 2, 3 and 4 while cell 1 and
	    // every kind stay; forward, 0 takes 4's place, 2 takes 3's, 3 takes 0's and 4 takes 2's,
	    // and reverse runs the other way.
	    case 2:
		if (!this.board.renderer.reverseRotation) {
		    this.board.pieceCells[0][0] = pc[4][0];
		    this.board.pieceCells[0][1] = pc[4][1];
		    this.board.pieceCells[2][0] = pc[3][0];
		    this.board.pieceCells[2][1] = pc[3][1];
		    this.board.pieceCells[3][0] = pc[0][0];
		    this.board.pieceCells[3][1] = pc[0][1];
		    this.board.pieceCells[4][0] = pc[2][0];
		    this.board.pieceCells[4][1] = pc[2][1];
		} else {
		    this.board.pieceCells[0][0] = pc[3][0];
		    this.board.pieceCells[0][1] = pc[3][1];
		    this.board.pieceCells[2][0] = pc[4][0];
		    this.board.pieceCells[2][1] = pc[4][1];
		    this.board.pieceCells[3][0] = pc[2][0];
		    this.board.pieceCells[3][1] = pc[2][1];
		    this.board.pieceCells[4][0] = pc[0][0];
		    this.board.pieceCells[4][1] = pc[0][1];
		}
		break;
	    // Type 3 puts cells 0 to 3 in a line through old cell 1, which lands again at index 1,
	    // with cell 4 next to it on the perpendicular side.
	    case 3:
		switch (this.board.currentTurn) {
		case 0:
		    for (int i = 0; i < 4; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[1][0] - 1 + i);
			this.board.pieceCells[i][1] = pc[1][1];
		    }
		    this.board.pieceCells[4][0] = pc[1][0];
		    this.board.pieceCells[4][1] = (byte) (pc[1][1] - 1);
		    break;
		case 1:
		    for (int i = 0; i < 4; i++) {
			this.board.pieceCells[i][0] = pc[1][0];
			this.board.pieceCells[i][1] = (byte) (pc[1][1] + 1 - i);
		    }
		    this.board.pieceCells[4][0] = (byte) (pc[1][0] - 1);
		    this.board.pieceCells[4][1] = pc[1][1];
		    break;
		case 2:
		    for (int i = 0; i < 4; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[1][0] + 1 - i);
			this.board.pieceCells[i][1] = pc[1][1];
		    }
		    this.board.pieceCells[4][0] = pc[1][0];
		    this.board.pieceCells[4][1] = (byte) (pc[1][1] + 1);
		    break;
		case 3:
		    for (int i = 0; i < 4; i++) {
			this.board.pieceCells[i][0] = pc[1][0];
			this.board.pieceCells[i][1] = (byte) (pc[1][1] - 1 + i);
		    }
		    this.board.pieceCells[4][0] = (byte) (pc[1][0] + 1);
		    this.board.pieceCells[4][1] = pc[1][1];
		    break;
		}
		break;
	    // Type 4 places cells 0,1 and cells from 3 up on opposite sides of cell 2, which stays.
	    // Example: with cell 2 at (5,10), turn 0 gives (4,9), (5,9), (5,11) and (6,11).
	    case 4:
		switch (this.board.currentTurn) {
		case 0:
		    for (int i = 0; i < 2; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] - 1 + i);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] - 1);
		    }
		    for (int i = 3; i < this.board.pieceCells.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] - 3 + i);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + 1);
		    }
		    break;
		case 1:
		    for (int i = 0; i < 2; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] - 1);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + 1 - i);
		    }
		    for (int i = 3; i < this.board.pieceCells.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] + 1);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + 3 - i);
		    }
		    break;
		case 2:
		    for (int i = 0; i < 2; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] + 1 - i);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + 1);
		    }
		    for (int i = 3; i < this.board.pieceCells.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] + 3 - i);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] - 1);
		    }
		    break;
		case 3:
		    for (int i = 0; i < 2; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] + 1);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] + i - 1);
		    }
		    for (int i = 3; i < this.board.pieceCells.length; i++) {
			this.board.pieceCells[i][0] = (byte) (pc[2][0] - 1);
			this.board.pieceCells[i][1] = (byte) (pc[2][1] - 3 + i);
		    }
		    break;
		}
		break;
	    }
	    // undo the rotation when a cell is out of bounds or occupied
	    boolean blocked = false;
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// inBounds is tested first, so the grid is indexed only for cells it accepts.
		if (!this.board.inBounds(this.board.pieceCells[i][0],
			this.board.pieceCells[i][1])
			|| (this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] >> 15 & 1) == 1) {
		    blocked = true;
		    break;
		}
	    }
	    // Steps the turn back with the opposite key and restores the saved cells and kinds; moved
	    // stays 3, so the screen is still refreshed.
	    if (blocked) {
		if (turnKey == -1) {
		    turnKey = -2;
		} else {
		    turnKey = -1;
		}
		this.board.currentTurn = (byte) GameCanvas.moveCursor(
			this.board.currentTurn, 4, turnKey, 7);
		for (int i = 0; i < this.board.pieceCells.length; i++) {
		    this.board.pieceCells[i][0] = pc[i][0];
		    this.board.pieceCells[i][1] = pc[i][1];
		    this.board.pieceCells[i][2] = pc[i][2];
		}
	    }
	    break;
	case 3:
	    // While hardDropped is set this key returns at once, so the drop runs only once.
	    if (this.board.hardDropped) {
		return;
	    }
	    this.board.hardDropped = true;
	    // Tags the cells with bit 25 so the column scan below can find other cells of the piece.
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		if (this.board.pieceCells[i][1] >= 0) {
		    this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= 0xfdffffff;
		    this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] |= 33554432;
		}
	    }
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// For each cell, j scans up from the bottom to the lowest row of its column with bit 15
		// clear; if there is none, the cell keeps its place.
		for (int j = this.board.grid.length - 1; j >= 0; j--) {
		    if ((this.board.grid[j][pc[i][0]] >> 15 & 1) == 1) {
			continue;
		    }
		    int k;
		    // k counts the rows just under the cell's old place that hold bit 25 or lie above the
		    // board, so cells stack on top of each other. Example: a vertical pair at rows 3 and 4
		    // with lowest free row 11 lands at rows 10 and 11.
		    for (k = 0; pc[i][1] + k + 1 < this.board.grid.length; k++) {
			if (pc[i][1] + k + 1 < 0
				|| (this.board.grid[pc[i][1] + k + 1][pc[i][0]] >> 25 & 1) == 1) {
			    continue;
			}
			break;
		    }
		    this.board.pieceCells[i][1] = (byte) (j - k);
		    break;
		}
	    }
	    for (int i = 0; i < this.board.pieceCells.length; i++) {
		// Landing on row 0 or above ends the game.
		if (this.board.pieceCells[i][1] <= 0) {
		    this.board.endCondition = 2;
		    this.board.register(0, 11, true);
		    return;
		}
		// Bit 25 is cleared at the old place only when that place is on the board.
		if (pc[i][1] >= 0) {
		    this.board.grid[pc[i][1]][pc[i][0]] &= 0xfdffffff;
		}
		// Marks the new place occupied and ORs the cell's kind into bits 16 up.
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= 0xffff7fff;
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] |= 32768;
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] &= ~(this.board.pieceCells[i][2] << 16);
		this.board.grid[this.board.pieceCells[i][1]][this.board.pieceCells[i][0]] |= this.board.pieceCells[i][2] << 16;
	    }
	    // pieceCells stays set after the drop.
	    moved = 1;
	    break;
	}
	if (moved != 0) {
	    // 0x18 sets mapDirty bits 3 and 4.
	    this.board.mapDirty |= 0x18;
	    this.board.renderer.refresh();
	    this.board.renderer.resetInputState();
	}
    }

    void paint(Graphics g, short[] rect) {
	if (this.state[7] < 0) {
	    return;
	}
	// The object's own group is drawn 5 px right and 10 px down from its screen position.
	int x = this.offset[0] + this.board.view[6] + 5;
	int y = this.offset[1] + this.board.view[7] + 10;
	int flag = this.mode >> 4 & 0x3f;
	// Kind 0 draws its group only while the board is placed or playing.
	if (flag == 0 && (this.board.placed || this.board.playing)) {
	    this.board.renderer.drawSpriteGroup(g, this.cells[this.state[7]], x, y,
		    Math.min(this.state[6], this.cells[this.state[7]].length - 1),
		    -1, rect);
	} else {
	    // Kind 1 draws each piece cell with the group for its kind, with the frame capped by the
	    // length of the active group state[7].
	    if (this.board.pieceCells != null && flag == 1) {
		for (int i = 0; i < this.board.pieceCells.length; i++) {
		    // offset is passed to toScreen and the next lines read offset[0] and offset[1] as the
		    // cell's screen position, so the position set in init is replaced.
		    this.board.toScreen(this.board.pieceCells[i][0],
			    this.board.pieceCells[i][1], this.offset, false);
		    int sx = this.offset[0] + this.board.view[6];
		    int sy = this.offset[1] + this.board.view[7];
		    this.board.renderer.drawSpriteGroup(
			    g,
			    this.cells[this.board.pieceCells[i][2]],
			    sx,
			    sy,
			    Math.min(this.state[6],
				    this.cells[this.state[7]].length - 1), -1,
			    rect);
		}
	    }
	    // The rest runs only during the removal effect.
	    if (this.board.selectedSet.size() == 0 || this.board.removedCells == null) {
		return;
	    }
	    // On the last frame the score box is cleared to 40x10 in bgColor and the score is drawn
	    // right-aligned to end at x 167; a 20 px wide text starts at 147.
	    if (this.state[6] + 1 == this.cells[this.state[7]].length) {
		String scoreText = "" + this.board.score;
		int scoreWidth = g.getFont().stringWidth(scoreText);
		g.setColor(this.board.bgColor);
		g.fillRect(128, 173, 40, 10);
		this.board.renderer.drawNumber(g, 167 - scoreWidth, 174, scoreText, false,
			this.board.screenClip, 0);
	    }
	    // Blinks with registers[0]: values 0 to 2 draw, 3 to 5 skip, and so on.
	    if (this.board.registers[0] / 3 % 2 == 0) {
		this.board.renderNextPiece(g, 0, 1);
		// A mergeCount above 1 shows a badge at screen centre with the count; counts above 9 use
		// another position and style index.
		if (this.board.mergeCount > 1) {
		    this.board.renderer.drawVectorSprite(g,
			    this.board.renderer.uiSprites,
			    this.board.screenClip[2] / 2,
			    this.board.screenClip[3] / 2, 0x0b, -1);
		    if (this.board.mergeCount > 9) {
			this.board.renderer.drawNumber(g, 124, 133, "" + this.board.mergeCount,
				false, this.board.screenClip, 1);
		    } else {
			this.board.renderer.drawNumber(g, 125, 131, "" + this.board.mergeCount,
				false, this.board.screenClip, 2);
		    }
		}
	    }
	    for (int i = 0; i < this.board.removedCells.length; i++) {
		this.board.toScreen(this.board.removedCells[i][0],
			this.board.removedCells[i][1], this.offset, false);
		int sx = this.offset[0] + this.board.view[6];
		int sy = this.offset[1] + this.board.view[7];
		// tile is the grid field doubled and tile - 2 indexes tiles, so a field of 1 gives tiles[0]
		// and 0 draws no tile.
		int tile = (this.board.grid[this.board.removedCells[i][1]][this.board.removedCells[i][0]] >> this.board.layout[1] & this.board.masks[0]) * 2;
		if (tile > 0 && tile <= this.board.tiles.length) {
		    this.board.renderer.drawSprite(g, this.board.tiles[tile - 2], sx, sy,
			    rect, 0);
		}
		this.board.renderer.drawSpriteGroup(g, this.cells[this.state[7]], sx,
			sy,
			Math.min(this.state[6], this.cells[this.state[7]].length - 1),
			-1, rect);
		// On the last frame the tile is drawn again on top of the effect.
		if (this.state[6] + 1 == this.cells[this.state[7]].length) {
		    if (tile > 0 && tile <= this.board.tiles.length) {
			this.board.renderer.drawSprite(g, this.board.tiles[tile - 2], sx,
				sy, rect, 0);
		    }
		}
	    }
	}
    }

    /**
     * Gives the last sprite group, or null before frames are set.
     */
    int[] getTail() {
	if (this.cells == null) {
	    return null;
	}
	return this.cells[this.cells.length - 1];
    }

    /**
     * Keys 0 and 1 sort by screen y; other keys give 100 + y*100 - x, so the row dominates: y 3, x
     * 5 gives 395, and larger x sorts lower within a row.
     */
    int getSortKey(int i) {
	if (i < 2) {
	    return this.offset[1];
	}
	return 100 + this.state[1] * 100 - this.state[0];
    }

    /**
     * Kinds 1 to 5 give 1; kind 0 and kinds 6 up give 0.
     */
    int getKind() {
	int i = this.mode >> 4 & 0x3f;
	if (i > 0 && i < 6) {
	    return 1;
	}
	return 0;
    }

    boolean checkCollision(short[] rect) {
	// An active object with frames is tested by sprite bounds against rect; one without frames by
	// grid position; one with frames but inactive is never visible.
	boolean ok = this.state[7] >= 0 || this.cells == null;
	if (ok) {
	    if (this.cells == null) {
		// The view range is widened by one cell: with view[2] 4 and view[4] 10, x from 3 to 10
		// passes.
		ok = this.state[0] >= this.board.view[2] - 1
			&& this.state[0] < this.board.view[4] + 1
			&& this.state[1] >= this.board.view[3] - 1
			&& this.state[1] < this.board.view[5] + 1;
	    } else {
		short[] r = { 0, 0, 0, 0 };
		int xOffset = this.offset[0] + this.board.view[6];
		int yOffset = this.offset[1] + this.board.view[7];
		int[] c = this.cells[this.state[7]];
		int frame = Math.min(this.state[6], c.length - 1);
		this.board.renderer.computeSpriteBounds(xOffset, yOffset, c[frame],
			r, -1);
		ok = GameCanvas.intersects(rect, r);
	    }
	}
	// Only a change updates valid and sets mapDirty bit 2.
	if (this.valid != ok) {
	    if (this.state[7] > 0) {
		if (ok) {
		    tick(5, 0);
		} else {
		    tick(12, 0);
		}
	    }
	    this.board.mapDirty |= 4;
	    this.valid = ok;
	}
	return ok;
    }

    /**
     * Reads in the order save writes: offset first, then the state bytes; mode, cells and valid
     * are not stored.
     */
    void load(DataInputStream in) throws Exception {
	this.offset = (short[]) this.board.renderer.readArray(in, 0, 2);
	in.read(this.state);
    }

    /**
     * Only a negative action does any work; every path, including the call at the end of the
     * offset[2] countdown, returns false.
     */
    boolean tick(int action, int key) {
	int f = this.mode >> 4 & 0x3f;
	if (action < 0) {
	    boolean bFall = false;
	    boolean bEnd = false;
	    if (this.state[7] >= 0 && this.cells != null) {
		int frequency = this.mode & 0x0F;
		// Bits 0 to 3 of mode set the frame rate; below 2 every step advances, otherwise only
		// multiples of registers[0], so rate 4 advances at 0, 4, 8.
		if (f == 2 || this.board.spawningFresh) {
		    frequency = 1;
		    this.state[4] = 1;
		}
		if (frequency < 2 || this.board.registers[0] % frequency == 0) {
		    int max = this.cells[this.state[7]].length;
		    if (this.state[6] + 1 < max) {
			this.state[6]++;
		    } else {
			this.state[6] = 0;
			bEnd = true;
		    }
		    this.board.mapDirty |= 0x08;
		    bFall = true;
		}
	    }
	    // Phases 0 and 4 alternate while state[4] counts down, each switch restarting frame 0.
	    // Example: from 2, phase 0 leaves 1 and switches to 4, phase 4 leaves 0, the next step
	    // returns to phase 0, and then a kind 1 piece lands.
	    switch (this.state[10]) {
	    case 0:
		if (this.state[4] > 0) {
		    this.state[4]--;
		}
		if (this.state[4] > 0) {
		    setAnimation(this.state[9], 4);
		} else {
		    if (f == 1) {
			// Saves the positions before onLanded moves the piece.
			this.board.overlayCells = new byte[this.board.pieceCells.length][2];
			for (int i = 0; i < this.board.pieceCells.length; i++) {
			    this.board.overlayCells[i][0] = this.board.pieceCells[i][0];
			    this.board.overlayCells[i][1] = this.board.pieceCells[i][1];
			}
			onLanded(f);
		    }
		}
		break;
	    case 4: {
		if (this.state[4] > 0) {
		    this.state[4]--;
		    break;
		}
		setAnimation(this.state[9], 0);
		break;
	    }
	    case 5:
		// Phase 5 deactivates the object once its cycle wraps.
		if (bEnd) {
		    deactivate();
		}
		break;
	    }
	    switch (f) {
	    case 0:
		// Kind 0 clears playing when its animation wraps.
		if (bEnd) {
		    this.board.playing = false;
		}
		break;
	    case 1:
		// The index of the pressed key in reserveConfig picks the action in rotate: 0 left, 1 right,
		// 2 rotate, 3 drop.
		for (int i = 0; i < this.board.renderer.reserveConfig.length; i++) {
		    if (this.board.renderer.reserveConfig[i] == key) {
			rotate(i, bFall);
		    }
		}
		break;
	    case 2:
		// Kind 2 ends the removal when its animation wraps: clears removedCells and the selection
		// and resumes play with code 7.
		if (bEnd) {
		    this.board.removedCells = null;
		    this.board.selectedSet.removeAllElements();
		    this.board.playing = true;
		    this.board.register(0, 7, true);
		}
		break;
	    }
	    // A positive offset[2] counts down one per step and calls tick(8, 0) at zero; init sets it
	    // to 0, which leaves it idle.
	    if (this.offset[2] > 0) {
		this.offset[2]--;
		if (this.offset[2] <= 0) {
		    return tick(8, 0);
		}
	    }
	}
	return false;
    }

    void save(DataOutputStream out) throws Exception {
	this.board.renderer.writeArray(out, this.offset, 2);
	out.write(this.state);
    }

    /**
     * Without frames the object becomes inactive; otherwise it restarts at frame 0 of group id.
     */
    void setAnimation(int id, int flags) {
	this.state[9] = (byte) id;
	this.state[10] = (byte) flags;
	if (this.cells == null) {
	    this.state[7] = -1;
	} else {
	    this.state[6] = 0;
	    this.state[7] = (byte) id;
	}
    }

    /**
     * Coordinates and tval are stored as bytes, so values outside -128 to 127 wrap (200 becomes
     * -56). mode and cells change only when frames is non-null.
     */
    void init(int x, int y, int[][] frames, int mode, int tval, byte[] flags) {
	// Start and current slots get the same coordinates.
	this.state[2] = (byte) x;
	this.state[0] = (byte) x;
	this.state[3] = (byte) y;
	this.state[1] = (byte) y;
	// The countdown starts at board.lives.
	this.state[4] = this.board.lives;
	this.valid = true;
	this.board.toScreen(this.state[2], this.state[3], this.offset, false);
	this.state[8] = (byte) tval;
	// state[7] 0 makes the object active on group 0.
	this.state[7] = 0;
	if (frames != null) {
	    this.mode = mode;
	    this.cells = frames;
	    this.state[11] = 2;
	}
	// Clears the step countdown so it does not fire.
	this.offset[2] = 0;
    }

    void onTimer(int k) {
    }
}
