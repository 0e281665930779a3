/*
 * Constant lookup tables for the game, declared in an interface so the fields are static and final
 * and any class that implements it, as TextBlock does, can name them without a prefix. Several
 * two-dimensional tables are built from the one-dimensional arrays beside them, so a row of such a
 * table and the named array are the same object. No index into these tables is checked here, so an
 * index outside a table throws ArrayIndexOutOfBoundsException.
 */
package sample;

public interface GameData 
{				
				/**
				 * Packed 0xRRGGBB values with no alpha byte; the last two of the five entries are
				 * both black.
				 */
				public static final int[] colors = { 0xFF0000, 0x0055FF, 0x009F0C, 0x000000, 0x000000 };
                public final static byte[] highGuardFrames = { 0, 0, 0, 0 };
                public final static byte[] lowGuardFrames = { 1, 1, 1, 1 };
                /**
                 * directionActions uses this array and shapeSetB as its rows 0 and 1, each of
                 * three entries.
                 */
                public final static byte[] shapeSetA = { 7, 6, 2 };
                public final static byte[] shapeSetB = { 2, 11, 6 };
                /**
                 * These tables hold references to the arrays above, not copies. Being final fixes
                 * only the reference, so writing an element of shapeSetA also changes
                 * directionActions[0].
                 */
                public final static byte[][] directionActions = { shapeSetA, shapeSetB };
                public final static byte[] patternA = { 2, 5, 6, 7, 2 };
                public final static byte[] patternB = { 6, 11, 2, 2, 6 };
                public final static byte[] patternC = { 6, 2, 6, 2, 2 };
                /**
                 * Rows 0, 1 and 2 are patternA, patternB and patternC, each five entries long.
                 */
                public final static byte[][] comboActions = { patternA, patternB,
                                patternC };
                /**
                 * sequenceA is not in the secondaryFrameCounts table. sequenceC and sequenceD have
                 * the same contents but are separate arrays.
                 */
                public final static byte[] sequenceA = { 3, 3, 3, 1, 2, 3, 3, 3, 5, 2, 3,
                                2, 0, 3, 1 };
                public final static byte[] sequenceB = { 2, 2, 2, 2, 2, 2, 2, 2, 5, 2, 3,
                                2, 0, 3, 1 };
                public final static byte[] sequenceC = { 2, 2, 2, 2, 1, 2, 2, 2, 5, 2, 3,
                                2, 0, 3, 1 };
                public final static byte[] sequenceD = { 2, 2, 2, 2, 1, 2, 2, 2, 5, 2, 3,
                                2, 0, 3, 1 };
                /**
                 * Row 0 is sequenceB, row 1 sequenceC and row 2 sequenceD, so the row index does
                 * not follow the letters; each row has 15 entries.
                 */
                public final static byte[][] secondaryFrameCounts = { sequenceB, sequenceC, sequenceD };
               /**
                * Holds 53 entries with values from 0 to 4; the comma after the last value is
                * allowed by Java and adds no element.
                */
               public final static byte[] dialogSpeakers = { 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 4,
                		                                1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 3, 0,
                		                                3, 0, 0, 2, 0, 0, 4, 0, 0, 2, 0, 0,
                		                                0, 0, 4, 0, 4, 0, 4, 0, 4, 0, 0, 1,
                		                                0, 1, 0, 1, 0,	};
                /**
                 * moveSpeeds, maxHealths, throwFlags, aggressions, stunIntervals, indexes and
                 * chargeChances each hold 10 entries; changing the length of one leaves it out of
                 * step with the rest.
                 */
                public final static int[] moveSpeeds = { 7, 7, 7, 14, 14, 14, 21, 21,
                                21, 21 };
                /**
                 * Declared short rather than byte because values such as 160 and 480 exceed the
                 * byte maximum of 127.
                 */
                public final static short[] maxHealths = { 160, 160, 160, 160, 168, 320, 324,
                                328, 328, 480 };
                public final static boolean[] throwFlags = { false, false, false, false, true,
                                true, true, true, true, true };
                /**
                 * Every value is at most 92, so each fits a signed byte.
                 */
                public final static byte[] aggressions = { 40, 40, 50, 55, 60, 70, 80, 84, 88,
                                92 };
                public final static byte[] stunIntervals = { 24, 24, 17, 12, 8, 8, 7, 6, 5, 5 };
                /**
                 * Entry i holds i + 1, so entry 0 is 1 and entry 9 is 10.
                 */
                public final static byte[] indexes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
                public final static byte[] chargeChances = { 4, 4, 6, 7, 8, 9, 10, 11, 12, 14 };

                /**
                 * offsetsB matches offsetsA except that the first value of each of the six pairs
                 * has its sign flipped, e.g. -15 becomes 15, while the second values are the same
                 * in both.
                 */
                public final static byte[] offsetsA = { -10,  0,  -6,  0, -15,  0,  -4, -1,  -1,  0, -1, 0  };
                public final static byte[] offsetsB = {  10,  0,   6,  0,  15,  0,   4, -1,   1,  0,  1, 0  };

                /**
                 * Row 0 is offsetsA and row 1 is offsetsB, so the row index picks between the two
                 * sign-mirrored sets.
                 */
                public final static byte[][] offsetSets = { offsetsA, offsetsB };

                public final static byte[] steps = { 0,  1,  4,  4,  4,  4 };

                /**
                 * Single-entry arrays, so the only valid index is 0.
                 */
                public final static byte[] floorFrames = { 4  };
                public final static byte[] idleFrames = { 0  };
                public final static byte[] pinFrames = { 0,  1 };
                /**
                 * Runs 0, 1, 2 and back to 1, so stepping through it with wraparound gives a
                 * forward-and-back order.
                 */
                public final static byte[] cycleIndices = { 0,  1,  2,  1 };
                /**
                 * The four values sum to zero, so adding all of them in turn returns to the
                 * starting value.
                 */
                public final static byte[] deltas = { 0, -1, 0, 1};
                public final static byte[] zeroSteps = { 0, 0, 0, 0 };

                public final static byte[] boxA = { 1,  5, 13,  5,  8,  5 }; 
                public final static byte[] boxB = { 10, 5,  13, 5 }; 
                public final static byte[] boxC = { 8,  4,  6,  4, 12, 5 }; 

                /**
                 * Rows are boxA, boxB, boxC and boxB again; rows 1 and 3 are one array, and the
                 * rows differ in length (6, 4, 6, 4), so a reader must use each row's own length.
                 */
                public final static byte [][] pickupSpots = 
                { boxA,
                  boxB,
                  boxC,
                  boxB,
                };
	
}
