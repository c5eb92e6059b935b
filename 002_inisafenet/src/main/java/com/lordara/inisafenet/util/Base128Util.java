/*
 * Packs arbitrary bytes into a 7-bit character range and back. encode splits every 7 input bytes
 * (56 bits) into eight 7-bit groups, adds 46 to each, and writes them after a two-character length
 * header. decode reads that header to size its output and rebuilds 7 bytes from every 8
 * characters. Both methods spread bits one per slot over a 56-slot buffer. Unused output positions
 * are filled with 46, which decodes to zero bits.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.wrapper.util.Hex;

public class Base128Util {

	public static byte[] encode(byte[] in) {
		return encode(in, in.length);
	}

	/**
	 * msg_len sets the output size: if it is at least the computed size plus 2, the buffer is that
	 * long, otherwise the computed size plus 2 header bytes is used; the array is one byte longer
	 * still, and that last byte stays 0 unless trimmed at the end.
	 */
	public static byte[] encode(byte[] in, int msg_len) {
		byte tmp[] = new byte[56];
		byte[] data = null;
		int inl = in.length;
		// point Array
		int idx = 0;
		// 결과 배열의 위치
		int pos = 0;
		int padl = 0;
		int i = 0, j = 0;

		// 기타 변수
		byte cdata = 0;
		int remain_byte = 0;
		int loop_cnt = 0;
		int enc_size = 0;

		// 0번째 1번째의 길이는 7bit씩 14bit이므로 16383 byte까지만 인코딩할 수 있다.
		if (inl > 0x3FFF) {
			throw new IllegalArgumentException("Base128 인코딩 길이 초과: input length=" + inl + ", max length=" + 0x3FFF);
		}

		// 인코딩시 결과 사이즈 계산
		enc_size = inl / 7 * 8;
		// Example: 10 input bytes give one full block (8 characters) plus a partial block rounded
		// up to 8, so enc_size is 16.
		enc_size += (inl % 7 != 0) ? 8 : 0;

		// With encode(in) on 10 bytes, msg_len 10 is below 18, so enc_size becomes 18 and data has
		// 19 bytes.
		if (msg_len < enc_size + 2) {
			// 2byte는 길이(데이타)를 위해서 늘려 준다.
			enc_size += 2;
		} else {
			// 전달된 버퍼의 길이 만큼으로 사용
			enc_size = msg_len;
		}

		idx = 0;
		// pos is incremented before each write, so the payload starts at index 2, after the two
		// length characters.
		pos = 1;
		data = new byte[enc_size + 1];

		for (i = 0; i < inl; i++) {
			/*
			 * 8 bit - > 7bit로 만들기 8자리의 bit를 모아서 -> 7자리 bit로 만들고 그것을 다시 -> byte로 변환해서
			 * 결과 배열에 저장한다.
			 * 
			 * 예를 들어서 8개의 자리 수를 하나 하나 -> 7 자리의 빈 공간에 넣어 주다 보면 총 7자리의 데이타가 꽉 차게
			 * 되고, 그 7자리의 데이터를 byte로 변환 한다.
			 */

			tmp[idx + 0] = (byte) ((in[i] << 0) & 0x80);
			// Each slot holds one input bit, most significant first; a set bit masks to 0x80,
			// which is -128 as a byte and shifts to -1, so slots are 0 or -1 and readers take bit
			// 0 with & 1.
			tmp[idx + 0] = (byte) (tmp[idx + 0] >> 7);
			tmp[idx + 1] = (byte) ((in[i] << 1) & 0x80);
			tmp[idx + 1] = (byte) (tmp[idx + 1] >> 7);
			tmp[idx + 2] = (byte) ((in[i] << 2) & 0x80);
			tmp[idx + 2] = (byte) (tmp[idx + 2] >> 7);
			tmp[idx + 3] = (byte) ((in[i] << 3) & 0x80);
			tmp[idx + 3] = (byte) (tmp[idx + 3] >> 7);
			tmp[idx + 4] = (byte) ((in[i] << 4) & 0x80);
			tmp[idx + 4] = (byte) (tmp[idx + 4] >> 7);
			tmp[idx + 5] = (byte) ((in[i] << 5) & 0x80);
			tmp[idx + 5] = (byte) (tmp[idx + 5] >> 7);
			tmp[idx + 6] = (byte) ((in[i] << 6) & 0x80);
			tmp[idx + 6] = (byte) (tmp[idx + 6] >> 7);
			tmp[idx + 7] = (byte) ((in[i] << 7) & 0x80);
			tmp[idx + 7] = (byte) (tmp[idx + 7] >> 7);

			idx += 8;

			// After every 7th input byte, the 56 collected bits are emitted as eight 7-bit values
			// and the buffer restarts at slot 0.
			if ((i + 1) % 7 == 0 && i != 0) {
				idx = 0;

				for (j = 0; j < 8; j++) {
					pos++;

					cdata = 0;
					cdata = (byte) ((cdata << 1) | (tmp[idx + 0] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 1] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 2] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 3] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 4] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 5] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 6] & 1));
					// Adding 46 maps 0..127 to 46..173; values over 127 wrap to negative bytes,
					// and decode recovers them by masking the low 7 bits.
					data[pos] = (byte) (cdata + 46); // Base 128 인코딩 사용

					idx += 7;
				}

				idx = 0;
			}
		}

		// 마지막에 남은 부분은 7자리 부분 이므로 바로 바꾸면 된다.
		if (inl % 7 != 0) {

			// remain_byte counts leftover bits, not bytes; the slots after them are zeroed so bits
			// from the previous full block cannot leak into the last character.
			remain_byte = (inl % 7 * 8);

			// 남은 bit 이후를 0으로 채우기
			for (int k = remain_byte; k < 56; k++)
				tmp[k] = 0;

			// Example: 3 leftover bytes are 24 bits, so loop_cnt is 24 / 7 = 3 plus 1 for the
			// remaining 3 bits, giving 4 characters.
			loop_cnt = remain_byte / 7 + ((remain_byte % 7 != 0) ? 1 : 0);

			idx = 0;

			for (i = 0; i < loop_cnt; i++) {
				pos++;

				cdata = 0;
				cdata = (byte) ((cdata << 1) | (tmp[idx + 0] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 1] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 2] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 3] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 4] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 5] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 6] & 1));
				data[pos] = (byte) (cdata + 46);

				idx += 7;
			}
		}

		// 전체 사용되지 않는 부분 채우기
		padl = enc_size - (pos + 1);
		// Fills indices up to enc_size - 1 with 46, a zero group; index enc_size stays 0. In the
		// 10-byte example pos is 13 after the tail, so padl is 18 - 14 = 4.
		for (i = 0; i < padl; i++) {
			pos++;
			cdata = 0;
			cdata = (byte) (cdata + 46);
			data[pos] = cdata;
		}

		// 0번째 1번째는 길이
		data[0] = (byte) (((0x7F & (inl >> 7)) + 46));
		// The length is split into two 7-bit halves, each offset by 46; for 10 bytes, data[0] is
		// 46 and data[1] is 56.
		data[1] = (byte) (((0x7F & inl) + 46));

		// Only when msg_len differs from the input length and the last position before the extra
		// byte holds 46 is that trailing zero dropped; encode(in) keeps it, because the lengths
		// are then equal.
		if (in.length != msg_len && data.length >= 4 && data[data.length - 2] == 46 && data[data.length - 1] == 0) {
			byte[] cCompatibilityBuf = new byte[data.length - 1];
			System.arraycopy(data, 0, cCompatibilityBuf, 0, cCompatibilityBuf.length);
			data = cCompatibilityBuf;
		}

		return data;
	}

	/**
	 * Characters after the declared size has been reached are still read into the bit buffer but
	 * are not stored.
	 */
	public static byte[] decode(byte[] in) {
		byte tmp[] = new byte[56];
		byte[] unzipdata = null;
		int inl = in.length;
		int idx = 0;
		int pos = 0;
		int size = 0;
		int i = 0, j = 0;
		byte cdata = 0;
		byte value;
		int nValue1 = 0;
		byte value2;
		int nValue2 = 0;

		// 0번째 1번째는 길이
		value = in[0];
		nValue1 = 0;
		// Header bytes can exceed 127 after the offset of 46, so negative Java bytes are lifted by
		// 256 to recover the unsigned value.
		if (value < 0) { // 128 이상일때를 해결하기 위해  음수값에 256 해줌
			nValue1 = (value + 256);
		} else {
			nValue1 = (in[0]);
		}

		value2 = in[1];
		nValue2 = 0;
		if (value2 < 0) { // 128 이상일때를 해결하기 위해  음수값에 256 해줌
			nValue2 = (value2 + 256);
		} else {
			nValue2 = (in[1]);
		}

		// Example: header 46, 56 gives (0 << 7) + (56 - 46) = 10 output bytes.
		size = (nValue1 - 46) << 7;
		size = size + (nValue2 - 46);

		idx = 0;
		pos = -1;
		unzipdata = new byte[size];

		for (i = 2; i < inl; i++) {
			// Payload bytes need no unsigned fix, because only the low 7 bits are masked and the
			// subtraction keeps them; a stored 146 reads as -110, and -110 - 46 = -156, whose low
			// 7 bits are 100.
			tmp[idx + 0] = (byte) (((in[i] - 46) & 0x40) >> 6);
			tmp[idx + 1] = (byte) (((in[i] - 46) & 0x20) >> 5);
			tmp[idx + 2] = (byte) (((in[i] - 46) & 0x10) >> 4);
			tmp[idx + 3] = (byte) (((in[i] - 46) & 0x08) >> 3);
			tmp[idx + 4] = (byte) (((in[i] - 46) & 0x04) >> 2);
			tmp[idx + 5] = (byte) (((in[i] - 46) & 0x02) >> 1);
			tmp[idx + 6] = (byte) (((in[i] - 46) & 0x01) >> 0);

			idx += 7;

			// i = 9, 17, 25 and so on mark the 8th character of each block, since the payload
			// starts at index 2.
			if (((i - 1) % 8 == 0 && i != 2)) {
				idx = 0;

				for (j = 0; j < 7; j++) {

					// Each output byte comes from 8 consecutive slots; pos starts at -1 and is
					// incremented first, and this test ends the block once the declared length is
					// reached.
					if (size <= pos) {
						break;
					}

					pos++;

					cdata = 0;
					cdata = (byte) ((cdata << 1) | (tmp[idx + 0] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 1] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 2] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 3] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 4] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 5] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 6] & 1));
					cdata = (byte) ((cdata << 1) | (tmp[idx + 7] & 1));

					try {
						unzipdata[pos] = cdata;
					} catch (Exception e) {
					}

					idx += 8;
				}

				idx = 0;
			}
		}

		// The bytes still owed are rebuilt from the start of tmp, which holds the bits of the last
		// incomplete group of characters.
		if (pos < size) {
			idx = 0;

			for (j = 0; j < 7; j++) {

				if (size <= pos) {
					break;
				}

				pos++;

				cdata = 0;
				cdata = (byte) ((cdata << 1) | (tmp[idx + 0] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 1] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 2] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 3] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 4] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 5] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 6] & 1));
				cdata = (byte) ((cdata << 1) | (tmp[idx + 7] & 1));

				try {
					unzipdata[pos] = cdata;
				} catch (Exception e) {
				}

				idx += 8;
			}
			idx = 0;
		}

		return unzipdata;
	}

	/**
	 * Round-trips a sample string through encode with msg_len 10 and then decode, printing the hex
	 * dump and the decoded text.
	 */
	public static void main(String[] args) {
		String Temp = "LORDARA test 1234567890 ABCDEFGHI test test sample vv           INISAFENET";
		byte[] temp = Temp.getBytes();
		byte[] encode = null;
		byte[] decode = null;

		for (int i = 0; i <= temp.length - 1; i++) {
		}

		encode = encode(temp, 10);

		System.out.println(" dumpHex [" + Hex.dumpHex(encode) + "]");

		for (int i = 0; i <= encode.length - 1; i++) {
		}

		decode = decode(encode);

		for (int i = 0; i <= decode.length - 1; i++) {
		}

		System.out.println(" decode [" + new String(decode) + "]");
	}
}
