/*
 * Converts strings and numbers to and from byte arrays, and turns positive numeric ids into short
 * opaque strings and back. Numbers are packed little-endian, four bytes per int or float and eight
 * per long or double, and each single-value reader takes element zero of the matching array
 * reader. To encode an id, it is XORed with a caller-given salt, packed, encrypted with the
 * calling thread's Model, turned into text by XStr.decodeBase64 with its padding dropped, and
 * given the "x-" prefix. Decoding undoes these steps in reverse order, and the list forms apply
 * the single-id forms to each element and drop null results.
 */
package org.fenvelio.xcommon.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.fenvelio.xcommon.struct.XStr;

public final class XCodec {
	/**
	 * decodeIdByte skips exactly this many leading characters without checking what they are.
	 */
	final static String prefix = "x-";

	public static byte[] encode(@NonNull String in) {
		return XStr.encode(in);
	}

	public static byte[] encode(@NonNull Integer in) {
		return encode(new int[] { in });
	}

	public static byte[] encode(@NonNull Long in) {
		return encode(new long[] { in });
	}

	public static byte[] encode(@NonNull Float in) {
		return encode(new float[] { in });
	}

	public static byte[] encode(@NonNull Double in) {
		return encode(new double[] { in });
	}

	public static byte[] encode(@NonNull int[] arr) {
		// The IntBuffer view writes through to the same backing array, so array() returns the
		// packed bytes; for example, {1} gives 01 00 00 00.
		ByteBuffer bufferByte = ByteBuffer.allocate(arr.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer buffer = bufferByte.asIntBuffer();
		for (int ele : arr)
			buffer.put(ele);

		return bufferByte.array();
	}

	public static byte[] encode(@NonNull long[] arr) {
		// Eight bytes per element; for example, {1L} gives 01 followed by seven zero bytes.
		ByteBuffer bufferByte = ByteBuffer.allocate(arr.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		LongBuffer buffer = bufferByte.asLongBuffer();
		for (long ele : arr)
			buffer.put(ele);

		return bufferByte.array();
	}

	public static byte[] encode(@NonNull float[] arr) {
		ByteBuffer bufferByte = ByteBuffer.allocate(arr.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		FloatBuffer buffer = bufferByte.asFloatBuffer();
		for (float ele : arr)
			buffer.put(ele);

		return bufferByte.array();
	}

	public static byte[] encode(@NonNull double[] arr) {
		ByteBuffer bufferByte = ByteBuffer.allocate(arr.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		DoubleBuffer buffer = bufferByte.asDoubleBuffer();
		for (double ele : arr)
			buffer.put(ele);

		return bufferByte.array();
	}

	public static String toStr(@NonNull byte[] arrByte) {
		return XStr.decode(arrByte);
	}

	/**
	 * If the array is shorter than four bytes, the int array is empty and reading element zero
	 * throws.
	 */
	public static int toInt(@NonNull byte[] arrByte) {
		return toArrInt(arrByte)[0];
	}

	public static long toLong(@NonNull byte[] arrByte) {
		return toArrLong(arrByte)[0];
	}

	public static float toFloat(@NonNull byte[] arrByte) {
		return toArrFloat(arrByte)[0];
	}

	public static double toDouble(@NonNull byte[] arrByte) {
		return toArrDouble(arrByte)[0];
	}

	public static int[] toArrInt(@NonNull byte[] arrByte) {
		// The capacity is the byte length divided by four, rounded down, so bytes past the last
		// whole int are ignored; for example, 10 bytes give 2 ints.
		IntBuffer buffer = ByteBuffer.wrap(arrByte).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		int[] ret = new int[buffer.capacity()];
		buffer.get(ret);
		return ret;
	}

	public static long[] toArrLong(@NonNull byte[] arrByte) {
		LongBuffer buffer = ByteBuffer.wrap(arrByte).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
		long[] ret = new long[buffer.capacity()];
		buffer.get(ret);
		return ret;
	}

	public static float[] toArrFloat(@NonNull byte[] arrByte) {
		FloatBuffer buffer = ByteBuffer.wrap(arrByte).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		float[] ret = new float[buffer.capacity()];
		buffer.get(ret);
		return ret;
	}

	public static double[] toArrDouble(@NonNull byte[] arrByte) {
		DoubleBuffer buffer = ByteBuffer.wrap(arrByte).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
		double[] ret = new double[buffer.capacity()];
		buffer.get(ret);
		return ret;
	}

	/**
	 * Any String passes; a Number must be positive as a long, so 0, negative values and null all
	 * fail.
	 */
	static boolean isValidId(Object id) {
		if (id instanceof String)
			return true;
		if (id instanceof Number)
			return ((Number) id).longValue() > 0L;

		return false;
	}

	/**
	 * A null or non-positive id is dropped, and any throw, such as from a null list, makes the
	 * whole result null.
	 */
	public static List<String> encodeIdInt(List<Integer> lsId, @NonNull Integer salt) {
		try {
			return lsId.stream().map(id -> encodeIdInt(id, salt)).filter(ele -> ele != null)
					.collect(Collectors.toList());
		} catch (Throwable e) {
			return null;
		}
	}

	public static List<String> encodeIdLong(List<Long> lsId, @NonNull Integer salt) {
		try {
			return lsId.stream().map(id -> encodeIdLong(id, salt)).filter(ele -> ele != null)
					.collect(Collectors.toList());
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Empty and undecodable strings are both skipped one by one, so only a failure outside the
	 * per-id step, such as a null list, gives null.
	 */
	public static List<Integer> decodeIdInt(List<String> lsId, @NonNull Integer salt) {
		try {
			// An id that can't be decoded is dropped like an empty one; the others stay.
			return lsId.stream().map(id -> {
				try {
					return decodeIdInt(id, salt);
				} catch (Throwable e) {
					return null;
				}
			}).filter(ele -> ele != null)
					.collect(Collectors.toList());
		} catch (Throwable e) {
			return null;
		}
	}

	public static List<Long> decodeIdLong(List<String> lsId, @NonNull Integer salt) {
		try {
			// An id that can't be decoded is dropped like an empty one; the others stay.
			return lsId.stream().map(id -> {
				try {
					return decodeIdLong(id, salt);
				} catch (Throwable e) {
					return null;
				}
			}).filter(ele -> ele != null)
					.collect(Collectors.toList());
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * A 4- or 8-byte input pads to a single 16-byte block, which Base64 renders as 24 characters
	 * ending in two padding characters, so the result is "x-" plus 22 characters.
	 */
	static String encodeIdByte(byte[] id) {
		String encoded = XStr.decodeBase64(Model.getInst().encrypt(id));
		// Drop the trailing "==" padding of the single-block ciphertext
		String encodedNoPad = encoded.substring(0, encoded.length() - 2);
		return prefix + encodedNoPad;
	}

	public static String encodeIdLong(Long id, @NonNull Integer salt) {
		if (!isValidId(id))
			return null;

		// Long ^ Integer widens the salt to long with sign extension; for example, id 5 with salt
		// 3 gives 6, which is packed as 8 bytes.
		byte[] arrByte = encode(id ^ salt);
		return encodeIdByte(arrByte);
	}

	public static String encodeIdInt(Integer id, @NonNull Integer salt) {
		if (!isValidId(id))
			return null;

		// The XOR stays an int and packs into 4 bytes, so an int id and a long id of the same
		// value encode to different strings.
		byte[] arrByte = encode(id ^ salt);
		return encodeIdByte(arrByte);
	}

	static byte[] decodeIdByte(String idEncoded) {
		// Puts back the two padding characters that encodeIdByte removed, then drops the first
		// prefix.length() characters.
		String idEncodedPad = idEncoded + "==";
		return Model.getInst().decrypt(XStr.encodeBase64(idEncodedPad.substring(prefix.length())));
	}

	public static Long decodeIdLong(String idEncoded, @NonNull Integer salt) {
		if (XStr.isEmpty(idEncoded))
			return null;

		byte[] arrByte = decodeIdByte(idEncoded);
		// XOR with the same salt undoes the encoding step, so 6 ^ 3 gives back 5. A string that
		// fails to decrypt yields null bytes, and toLong then throws.
		return toLong(arrByte) ^ salt;
	}

	public static Integer decodeIdInt(String idEncoded, @NonNull Integer salt) {
		if (XStr.isEmpty(idEncoded))
			return null;

		byte[] arrByte = decodeIdByte(idEncoded);
		// Only the first four decrypted bytes are read, so a string made by encodeIdLong decodes
		// here to the low 32 bits of its id.
		return toInt(arrByte) ^ salt;
	}
}
