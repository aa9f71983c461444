/*
 * Checks Animation against the shipped animation file. One instance is loaded once before all
 * tests and supplies level-intro descriptors. The timing tests step those descriptors with
 * advanceFrame in modes 1 (hold last frame), 2 (wrap) and 4 (ping-pong), read the frame from slot
 * 7 and ask isFinished when play ends. Other tests read layer values from the file and from a
 * hand-built layers table. One test reloads Animation through a class loader whose resource
 * streams return one byte per read and compares the loaded arrays with the shared instance's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animation on the shipped /png/176x220.jAni, loaded as GameScreen.init loads it. Node 6 page 0
 * is the level intro: six frames of 3 ticks each.
 */
public class AnimationTest {
	/**
	 * Loaded once in load and shared by every test; each test builds its own descriptor array
	 * through intro.
	 */
	private static Animation anim;

	@BeforeClass
	public static void load() {
		anim = new Animation(null);
		// Asserting the result here makes a missing or unreadable file fail the setup instead of
		// the later assertions.
		assertTrue(anim.loadAnimation("/png/176x220.jAni"));
	}

	/** The intro descriptor as GameScreen.nextLevel makes it, with another mode and loop limit. */
	private static short[] intro(int mode, int loopLimit) {
		// The tests treat the returned short array as a descriptor whose slot 7 holds the current
		// frame number.
		return anim.newDrawDesc(0, 0, 6, 0, mode, 0, -1, loopLimit);
	}

	@Test
	public void stopModeStepsEveryDelayAndHoldsLastFrame() {
		short[] d = intro(1, 0);
		// Frames are numbered one after another, so frame k of the intro is first + k.
		int first = d[7];
		for (int tick = 1; tick < 18; tick++) {
			assertTrue(anim.advanceFrame(d));
			// With a delay of 3 ticks, tick t shows frame t / 3, capped at 5 for the sixth frame:
			// tick 8 gives first + 2 and tick 17 gives first + 5.
			assertEquals("tick " + tick, first + Math.min(tick / 3, 5), d[7]);
			assertFalse("finished at tick " + tick, Animation.isFinished(d));
		}
		// At tick 18 the sixth frame's delay runs out. Mode 1 keeps that frame, and advanceFrame
		// returns false for the first time.
		assertFalse(anim.advanceFrame(d));
		assertEquals(first + 5, d[7]);
		assertTrue(Animation.isFinished(d));
	}

	@Test
	public void wrapModeLoopsUntilLimit() {
		short[] d = intro(2, 2);
		int first = d[7];
		// Loop limit 2 allows two passes of 6 frames at 3 ticks each, 36 ticks, and the descriptor
		// is finished only after the 36th advance.
		for (int tick = 1; tick <= 36; tick++) {
			assertFalse("finished before tick " + tick, Animation.isFinished(d));
			assertTrue(anim.advanceFrame(d));
			// The frame wraps with (tick / 3) % 6: tick 18 gives frame 0 again and tick 35 gives
			// frame 5.
			assertEquals("tick " + tick, first + (tick / 3) % 6, d[7]);
		}
		assertTrue(Animation.isFinished(d));
	}

	@Test
	public void pingPongReversesWithoutRepeatingEnds() {
		short[] d = intro(4, 1);
		int first = d[7];
		// One entry per 3-tick step: up to frame 5 and back to 0 without showing either end twice,
		// then one step more. A round trip takes 10 steps, 30 ticks.
		int[] steps = { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1 };
		for (int tick = 1; tick < 36; tick++) {
			assertTrue(anim.advanceFrame(d));
			assertEquals("tick " + tick, first + steps[tick / 3], d[7]);
			// With loop limit 1 the descriptor reports finished from tick 33 on, where step index
			// 11 begins after the return to frame 0, not at tick 30.
			assertEquals("finished at tick " + tick, tick >= 33, Animation.isFinished(d));
		}
	}

	@Test
	public void frozenStopsEveryDescriptor() {
		short[] d = intro(2, 0);
		// frozen is static, so it halts every descriptor at once. The finally block restores it so
		// that a failed assertion cannot leave later tests frozen.
		Animation.frozen = true;
		try {
			for (int tick = 0; tick < 10; tick++)
				assertFalse(anim.advanceFrame(d));
		} finally {
			Animation.frozen = false;
		}
		// A fresh intro(2, 0) stands for the untouched descriptor, so equality shows that ten
		// frozen calls changed no slot.
		assertArrayEquals("frame, ticks or age moved", intro(2, 0), d);
	}

	@Test
	public void readsLayersOfShippedFile() {
		// Five values for the board grid, the same shape MatchBoardTest gives its own gridRect.
		assertArrayEquals("board grid rect", new short[] { 5, 8, 4, 18, 18 }, anim.getLayer(1, 0, 0, 1));
		assertEquals("tile width", 18, anim.getLayerValue(anim.getLayer(7, 0, 0, 0), 3));
		assertEquals("score digit places", 5, anim.getPageFrameCount(16, 1, 0));
	}

	@Test
	public void layerValueFollowsReferenceAndLink() {
		Animation a = new Animation(null);
		a.layers = new short[][] {
			{ 6, 0, 0, 30, 40, 50 },
			{ 1024, 2 },
			{ 0x0C06, 10, 20, 0 }, // header value 6, link slot 3 names layer 0
		};
		// ref is layer 1, which points at layer 2. Index 0 gives layer 2's header value 6 and
		// index 2 its own 20, while indexes 3 and 5 follow the link to layer 0 for 30 and 50.
		short[] ref = a.layers[1];
		assertEquals(6, a.getLayerValue(ref, 0));
		assertEquals(20, a.getLayerValue(ref, 2));
		assertEquals(30, a.getLayerValue(ref, 3));
		assertEquals(50, a.getLayerValue(ref, 5));
	}

	/**
	 * A resource stream may hand back fewer bytes than asked for. Here Animation is loaded through
	 * a class loader whose streams give one byte per read, and must read the same sections.
	 */
	@Test
	public void loadsWhenTheStreamGivesOneByteAtATime() throws Exception {
		// The new loader defines only Animation itself and hands every other class to the parent,
		// so GameScreen and the test classes stay shared.
		final ClassLoader parent = AnimationTest.class.getClassLoader();
		ClassLoader oneByteReads = new ClassLoader(parent) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("Animation"))
					return super.loadClass(name, resolve);
				// A second request returns the class already defined, because defining the same
				// name twice in one loader throws.
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				try {
					// Reads the parent's Animation.class, which must be reachable as a file URI
					// for Paths.get.
					byte[] b = Files.readAllBytes(Paths.get(parent.getResource("Animation.class").toURI()));
					return defineClass(name, b, 0, b.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(parent.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Every bulk read is capped at one byte. The single-byte read() is left as
						// FilterInputStream has it.
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
		Class<?> c = oneByteReads.loadClass("Animation");
		// The constructor is looked up by the parent's GameScreen class, which the new loader
		// delegates, and is given null as in load.
		Object slow = c.getConstructor(GameScreen.class).newInstance((Object) null);
		assertEquals(true, c.getMethod("loadAnimation", String.class).invoke(slow, "/png/176x220.jAni"));
		// The fields are read reflectively because the slow class is a different class from
		// Animation. Wrapping each value in Object[] makes assertArrayEquals compare nested arrays
		// deeply, so layers is checked element by element.
		for (String field : new String[] { "frameDelays", "auxData", "layers" }) {
			java.lang.reflect.Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			assertArrayEquals(field, new Object[] { Animation.class.getDeclaredField(field).get(anim) },
					new Object[] { f.get(slow) });
		}
	}
}
