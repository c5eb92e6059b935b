/*
 * Packs a byte array into a stream of typed segments and unpacks such a stream again. zipData
 * stores the input in the shared data and size fields and resets the per-position check marks
 * through init. It then runs the pattern passes in a fixed order, and each pass only claims
 * positions still marked '0', so earlier passes win. zip cuts the marks into runs of at most 16
 * equal marks and writes each run as a header byte (class in the high nibble, length minus one in
 * the low nibble) followed by bit-packed codes or raw bytes. unZipData reads those headers back
 * using only its argument and no instance state.
 */
package com.lordara.inisafenet.util;

import java.util.Arrays;

import com.lordara.core.wrapper.util.Hex;

/**
 * <p>data ccmpress 와 decompress</p>
 * <p>Class: ZipUtil</p>
 * 
 */
public class ZipUtil {

	/**
	 * One mark per input position: '0' means unclaimed, otherwise it holds the flag character of
	 * the pass that claimed the position. init sizes it to size+1, with one slot past the marks.
	 */
	byte[] check = null;	// 패턴 값 저장 데이터 
	/**
	 * Input set by zipData and read by every pass and by zip; the instance holds it between calls,
	 * so concurrent zipData calls on one object would mix their state.
	 */
	byte[] data = null;		// 입력 데이터	
	int size = 0;			// 입력 데이터 길이

	/**
	 * data size 만큼 check 초기화'0'
	 */
	public void init() {
		
		// Needs size to be set first, because the array length and the loop bound both come from
		// it.
		check = new byte[this.size+1];
		// Every real position starts as the character '0' (value 48), which is the unclaimed state
		// that every pass tests for.
		for(int i=0; i<=size-1; i++) {
			check[i] = '0';
		}				
		// The extra last slot holds numeric 0, not '0'; zip and the passes only index up to
		// size-1.
		check[this.size] = 0;
	}

	/**
	 * 해당 패턴 체크
	 * @param start
	 * @param end
	 * @param flag
	 * @return
	 */
	public int SetCheckFlag(int start, int end, int flag) {

		int i=0;		
		
		// Marks start..end inclusive with the flag character; when end is below start nothing is
		// written. The result is always 0.
		for(i=start; i<=end; i++) {			
			check[i] = (byte)flag;
		}		
		return 0;
	}
	
	/**
	 * BLANK(32값) Pattern 체크
	 * @return
	 */
	public int SetBlankPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;
		
		// Returns -1 without touching check when data is null or empty; otherwise scans for runs
		// of spaces still marked '0' and marks them '1'.
		if( (data != null) && (size > 0) ) {
			for(i=0; i < size; i++) {
				//data 값이 32이고 check 값이 0 인 경우 패턴을 찾을 준비한다.
				if( (data[i] == ' ') && (check[i] == '0') ) {
					// The first matching byte opens a run. end is only set from the second
					// matching byte on, so for a single space end keeps its reset value 0.
					if(chk == 0) {
						chk = 1;
						cnt2 = 1;
						start = i;
					} 
					else {
						cnt2++;
						end = i;
					}
				} 
				else {
					// A run ends at the first non-matching byte. With a lone space at index 5,
					// start=5 and end=0, so SetCheckFlag writes nothing; a lone space at index 0
					// does get marked.
					if( (cnt2 >= 1) && (chk == 1) ) {
						cnt += cnt2;
						chk = 0;				
						SetCheckFlag(start, end, '1');
						start = 0;
						end = 0;
					} 
					else {
						// No open run: clear all run state so the next match starts fresh.
						chk = 0;
						cnt2 = 0;
						start = 0;
						end = 0;
					}
				}
			}
			// A run that reaches the end of the input has no following byte to close it, so it is
			// flushed here; this tail check needs at least two spaces.
			if( (cnt2 >= 2) && (chk == 1) ) {
				cnt += cnt2;
				chk = 0;				
				SetCheckFlag(start, end, '1');
			}
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * Numeric Pattern 체크
	 * @return
	 */
	public int SetNumericPattern() {
		
		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;

		// Uses the same run scan as SetBlankPattern over digits plus space, '-', '=', '#', LF and
		// CR, the sixteen symbols that zip codes in 4 bits. Runs shorter than four stay '0', so a
		// later pass can take them.
		for(i=0; i < size; i++) {
			// data 값이 32 또는 45 또는 61 또는 35 또는 10 또는 13 또는 48~57 이고 check 값이 0 인 경우 패턴을 찾을 준비한다.
			if( (((data[i] >= '0') && (data[i] <= '9')) || (data[i] == 32) || (data[i] == 45) || (data[i] == 61) || (data[i] == 35) || (data[i] == 10) || (data[i] == 13) ) && (check[i] == '0') ) {
				// A position already claimed by an earlier pass fails the check test and so ends a
				// run, just as a non-matching byte does.
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} 
			else {
				// Example: '12-34' followed by a letter gives start=0, end=4 and cnt2=5, so
				// positions 0..4 become '2'.
				if( (cnt2 >= 4) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '2');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that runs to the last byte.
		if( (cnt2 >= 4) && (chk == 1) ) {
			cnt += cnt2;			
			SetCheckFlag(start, end, '2');
		}
		return 0;
	}

	/**
	 * Alphanumeric Case Pattern 체크
	 * @return
	 */
	public int SetAlphaNumericCasePattern() {
	
		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.		
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;

		// Letters of both cases, digits, space and '-', the 64 symbols that zip codes in 6 bits,
		// with a minimum run of six. zipData calls this after the single-case passes, so it only
		// sees what they left. Example: in 'HelloWorld' the lower-case runs are only four long and
		// the capitals stand alone, so all ten bytes end up here as '3'.
		for(i=0; i < size; i++) {			
			// data 값이 A~Z 라나 a~z 이나 0~9 이나 32 이나 45 이고 check 값이 0 인 경우 패턴을 찾을 준비한다.
			if( (((data[i] >= 'A') && (data[i] <= 'Z')) || ((data[i] >= 'a') && (data[i] <= 'z')) || ( (data[i] >= '0') && (data[i] <= '9')) || (data[i] == 32) || (data[i] == 45) ) && (check[i] == '0') ) {
				if(chk == 0) {					
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} 
			else {
				// Runs of fewer than six bytes are dropped and their positions stay '0'.
				if( (cnt2 >= 6) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;						
					SetCheckFlag(start, end, '3');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 6) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;			
			SetCheckFlag(start, end, '3');
		}
		return 0;
	}

	/**
	 * Lower Case Pattern 체크
	 * @return
	 */
	public int SetLowerCasePattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.	
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;
		
		// Lower-case letters plus space, tab, LF, CR, '-' and '=', the 32 symbols that zip codes
		// in 5 bits. Runs of five or more become '4'.
		for(i=0; i < size; i++) {			
			// data 값이 a~z 이나 32 나 9 나 10 나 13 나 45 나 61 이고 check 값이 0 인 경우 패턴을 찾을 준비한다.
			if( (((data[i] >= 'a') && (data[i] <= 'z')) || (data[i] == 32) || (data[i] == 9) || (data[i] == 10)
					|| (data[i] == 13) || (data[i] == 45) || (data[i] == 61) ) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} 
				else {
					cnt2++;
					end = i;
				}
			} 
			else {
				// Runs of fewer than five bytes are dropped and stay '0'.
				if( (cnt2 >= 5) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '4');
					start = 0;
					end = 0;
				} 
				else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 5) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;			
			SetCheckFlag(start, end, '4');
		}
		return 0;
	}

	/**
	 * Upper Case Pattern 체크
	 * @return
	 */
	public int SetUpperCasePattern() {
		
		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.		
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;
		
		// Mirrors SetLowerCasePattern for the upper-case letter test, with the same six extra
		// symbols. Runs of five or more become '5'.
		for(i=0; i < size; i++) {
			// data 값이 A~Z 이나 32 나 9 나 10 나 13 나 45 나 61 이고 check 값이 0 인 경우 패턴을 찾을 준비한다.
			if( (((data[i] >= 'A') && (data[i] < 'Z')) || (data[i] == 32) || (data[i] == 9) || (data[i] == 10)
					|| (data[i] == 13) || (data[i] == 45) || (data[i] == 61) ) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} 
				else {
					cnt2++;
					end = i;
				}
			} 
			else {
				if( (cnt2 >= 5) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '5');
					start = 0;
					end = 0;
				} 
				else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 5) && (chk == 1) ) {
			cnt += cnt2;			
			chk = 0;						
			SetCheckFlag(start, end, '5');
		}
		return 0;
	}

	/**
	 * Control Front Pattern 체크 (0~63)
	 * @return
	 */
	public int SetControlFrontPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.		
		int i = 0;
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝

		for(i=0; i < size; i++) {			
			// data holds signed bytes, so this test covers exactly the values 0x00..0x3F. zip
			// stores each of them unchanged as a 6-bit code, and runs of six or more become '7'.
			if( ((data[i] >= 0) && (data[i] <= 63)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} 
				else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 6) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '7');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 6) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;			
			SetCheckFlag(start, end, '7');
		}
		return 0;
	}

	/**
	 * Control Tail Pattern 체크 (64~127)
	 * @return
	 */
	public int SetControlTailPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.			
		int i = 0;
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝

		for(i=0; i < size; i++) {			
			// Values 64..127. zip stores each one minus 64 as a 6-bit code, and runs of six or
			// more become '8'.
			if( ((data[i] >= 64) && (data[i] <= 127)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 6) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '8');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 6) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;		
			SetCheckFlag(start, end, '8');
		}
		return 0;
	}

	/**
	 * Binary Front Pattern 체크 (128~191)
	 * @return
	 */
	public int SetBinaryFrontPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.					
		int i = 0;
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝

		// Has the same scan shape as the other passes, with a minimum run of six and flag '9'. zip
		// stores positions marked '9' as the byte minus 128 in 6 bits.
		for(i=0; i < size; i++) {			
			if( ((data[i] >= 128) && (data[i] <= 191)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 6) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '9');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		if( (cnt2 >= 6) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;
		}
		return 0;
	}

	/**
	 * Binary Tail Pattern 체크 (192~255)
	 * @return
	 */
	public int SetBinaryTailPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.					
		int i = 0;
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		
		for(i=0; i < size; i++) {			
			// Has the same scan shape, with a minimum run of six and flag 'A'. zip stores
			// positions marked 'A' as the byte minus 192 in 6 bits.
			if( ((data[i] >= 191) && (data[i] <= 255)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 6) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, 'A');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		if( (cnt2 >= 6) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;				
			SetCheckFlag(start, end, 'A');
		}
		return 0;
	}

	/**
	 * Control ASCII Code Pattern 체크 (0~127)
	 * @return
	 */
	public int SetControlASCIIPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.	
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝
		int i = 0;

		for(i=0; i < size; i++) {			
			// Any non-negative byte, 0..127, which zip codes in 7 bits, with a minimum run of
			// seven. Run late in zipData, it takes leftover ASCII. Example: '(a+b)*c' has no run
			// long enough for an earlier pass, so all seven bytes become '6'.
			if( ((data[i] >= 0) && (data[i] <= 127)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 7) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, '6');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 7) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;			
			SetCheckFlag(start, end, '6');
		}
		return 0;
	}

	/**
	 * Binary Pattern 체크 (128~255)
	 * @return
	 */
	public int SetBinaryPattern() {

		int cnt = 0;	// 패턴 길이
		int cnt2 = 0;	// 패턴 찾을 길이
		int chk = 0;	// chk = 1 이면 패턴 찾았다는 의미. 다시 패턴 찾을 준비 0.		
		int i = 0;
		int start = 0;	// 패턴 시작 
		int end = 0;	// 패턴 끝

		for(i=0; i < size; i++) {			
			// Masking with 0xff reads the byte unsigned, so this matches 0x80..0xFF, which are the
			// negative Java bytes. Runs of seven or more become 'B'.
			if( (((data[i] & 0xff) >= 128) && ((data[i] & 0xff) <= 255)) && (check[i] == '0') ) {
				if(chk == 0) {
					chk = 1;
					cnt2 = 1;
					start = i;
				} else {
					cnt2++;
					end = i;
				}
			} else {
				if( (cnt2 >= 7) && (chk == 1) ) {
					cnt += cnt2;
					chk = 0;					
					SetCheckFlag(start, end, 'B');
					start = 0;
					end = 0;
				} else {
					chk = 0;
					cnt2 = 0;
					start = 0;
					end = 0;
				}
			}
		}
		// Flushes a qualifying run that ends at the last byte.
		if( (cnt2 >= 7) && (chk == 1) ) {
			cnt += cnt2;
			chk = 0;
			SetCheckFlag(start, end, 'B');
		}
		return 0;
	}

	/**
	 * data 압축
	 * @return
	 */
	public byte[] zip () {

		byte[] zipdata = new byte[2*size];	// 압축 데이터 저장 배열 (최대: 1바이트 구간마다 헤더 1바이트, 입력의 2배)

		int start = 0;			// check 값의 시작 위치 
		int end = 0;			// check 값의 끝 위치
		int pos = 0;			// 압축 데이터 실제 길이
		int i = 0;
		int	j = 0;
		int cnt = 0;
		byte c = 0;								
		// s and e record inclusive start and end indexes per segment; loop counts the segments,
		// and there are never more than size of them.
		int[] s = new int[size];			// 구간별 시작 위치
		int[] e = new int[size];			// 구간별 끝 위치
		int loop = 0;							
		int flag = 0;							// 압축대상 체크 변수
		
		// First pass: cuts check into segments of equal marks. A segment ends where the mark
		// changes, or after 16 positions, because the low header nibble holds only length-1 up to
		// 15. For '6' and 'B' it ends after 14 positions.
		for(i=0; i < size; i++) {	// 데이터 총길이 만큼 for 문 			
			flag=0;
			cnt = 0;			    // 단위 데이터 라인
			c=check[i];		        // 첫번째	하나씩			         
			s[loop] = i;
			// cnt counts the positions already taken into this segment. Testing it before cnt++
			// makes the 17th position (or the 15th for '6' and 'B') start the next segment.
			for(j=i; j < size; j++) {		     
				if(c != check[j]) {  	
					e[loop] = j-1;
					// Setting i to j-1 makes the outer i++ resume at j, the first position of the
					// next segment.
					i = j-1;
					break;
				}
				if( ((c == '6') || (c == 'B')) && (cnt > 13)) {
					e[loop] = j-1;
					i = j-1;
					break;
				}
				// Example: a run of twenty '2' marks becomes segments of 16 and 4 positions.
				if(cnt>15) {
					e[loop] = j-1;
					i = j-1;
					break;
				}
				cnt++;
			}
			// The scan reached the end of the input: close the segment at size-1 and move i past
			// the end so the outer loop stops.
			if(j==size) {
				e[loop] = j-1;
				i = j; 
			}
			if(flag==2) {
				break;
			}
			loop++;
		}
		cnt = 0;
		for(i=0; i < zipdata.length; i++) {
			zipdata[i] = 0;
		}
		// Second pass: each segment becomes one header byte, with its type in the high nibble and
		// end-start in the low nibble, followed by its payload. pos is always the next output byte
		// to write.
		for(i=0; i < loop; i++) {
			start = s[i];
			end = e[i];
			// Space runs carry no payload, because the header alone gives the count; for example,
			// four spaces become the single byte 0x13.
			if(check[start] == '1') {
				zipdata[pos] = (byte) (0x10+(end-start));
				pos++;
			}
			else if(check[start] == '2') { // Numeric Pattern 
				int add_pos = 0;
				cnt = 0;
				j=0;
				byte t = 0;
				zipdata[pos] = (byte) (0x20+(end-start));	            
				pos++;
				for(j=start; j <= end; j++) {
					// Numeric codes: digits map to 0..9 and the six extra symbols map to 10..15,
					// the inverse of the table in unZipData.
					if((data[j] >= '0') && (data[j] <= '9')) {
						t = (byte)(data[j]-'0');
					}
					else {
						if(data[j] == 32) t = 10;
						if(data[j] == 45) t = 11;
						if(data[j] == 61) t = 12;
						if(data[j] == 35) t = 13;
						if(data[j] == 10) t = 14;
						if(data[j] == 13) t = 15;
					}
					cnt++;
					// An odd-numbered code fills the high nibble and leaves pos on that byte; an
					// even-numbered code fills the low nibble and advances pos, so two codes share
					// a byte. Example: '12' gives header 0x21 and payload 0x12.
					if(cnt % 2 == 1) {		                    
						zipdata[pos] = (byte)(t << 4);
						add_pos=1;
                    }                     
					else {		                    
						zipdata[pos] |= (byte)t;	   
						add_pos=0;
						pos++;
                    }                     
				}
				// An odd count leaves a half-filled byte at pos, so step past it. '123' takes two
				// payload bytes, 0x12 and 0x30.
				if(add_pos == 1) {
					pos++;
				}	               
			}
			else if(check[start] == '3') { // AlphaNumeric Case Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x30+(end-start));		        
				pos++;		            
				for(j=start; j <= end; j++) {		            	
					byte t = 0;
					// 6-bit codes: 'A'..'Z' map to 0..25, 'a'..'z' to 26..51, digits to 52..61,
					// space to 62 and '-' to 63.
					if((data[j] >= 'A') && (data[j] <= 'Z')) {
						t = (byte)(data[j]-'A');
					}
					else if((data[j] >= 'a') && (data[j] <= 'z')) {
						t = (byte)(data[j]-'a'+26);
					}
					else if((data[j] >= '0') && (data[j] <= '9')) {
						t = (byte)(data[j]-'0'+52);	                    	
                    }                         
					else {
						if(data[j] == ' ') t = 62;
						if(data[j] == '-') t = 63;	                    	
                    }                         
					cnt++;
					// Four 6-bit codes share three bytes, high bits first. cnt is raised before
					// this test, so the first code falls in case 1. Each code's spill into the
					// next byte is written in the same step, and that step advances pos.
					if(cnt % 4 == 1) {
						zipdata[pos] = (byte)(t << 2);
						add_pos=0;
						pos++;		                   	
                    }                     
                    else if(cnt % 4 == 2) {
						// The code's top two bits finish the previous byte and its low four bits
						// open a new one. Example: 'AB' gives header 0x31 and payload 0x00 0x10.
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                    }                     
					else if(cnt % 4 == 3) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);	                    		
						add_pos=0;
						pos++;                            
                    }                        
					else { // == 0
						zipdata[pos-1] |= t;
						add_pos=0;
                    }                          
                }                    
				if(add_pos == 1) {
					pos++;
				}	                
			}
			else if(check[start] == '4') { // Lower Case Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x40+(end-start));		        
				pos++;
				for( j=start; j <= end; j++) { 
					byte t = 0;
					// 5-bit codes: 'a'..'z' map to 0..25 and the six extra symbols map to 26..31.
					if((data[j] >= 'a') && (data[j] <= 'z')) {
						t = (byte)(data[j]-'a');
	                    }                      
					else if(data[j] == 32) t = 26;
					else if(data[j] == 9) t = 27;
					else if(data[j] == 10) t = 28;
					else if(data[j] == 13) t = 29;
					else if(data[j] == 45) t = 30;
					else if(data[j] == 61) t = 31;
					// Eight 5-bit codes fill five bytes, high bits first. Here cnt is tested
					// before it is raised, so the first code is case 0. Cases 2, 5 and 7 only OR
					// into the current byte, so pos stays where it is. Example: 'ab' gives header
					// 0x41 and payload 0x00 0x40.
					if(cnt % 8 == 0) {		                    	
						zipdata[pos] = (byte)(t << 3);
						add_pos=0;
						pos++;
                    }                     
					else if(cnt % 8 == 1) {	                    	
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 2) {
						zipdata[pos-1] |= (byte)(t << 1);
						add_pos=0;
                    }                      
					else if(cnt % 8 == 3) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 4) {
						zipdata[pos-1] |= (byte)(t >> 1);
						zipdata[pos] = (byte)(t << 7);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 5) {
						zipdata[pos-1] |= (byte)(t << 2);
						add_pos=0;
                    }                      
					else if(cnt % 8 == 6) {
						zipdata[pos-1] |= (byte)(t >> 3);
						zipdata[pos] = (byte)(t << 5);
						add_pos=0;
						pos++;
                    }                      
					else { // == 7
						zipdata[pos-1] |= t;
						add_pos=0;
                    }
					cnt++;                        
                }                    
				if(add_pos == 1) {
					pos++;
				}	                
			}
			else if(check[start] == '5') { // Upper Case Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x50+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					byte t = 0;
					// Uses the same 5-bit codes and layout as the lower-case branch, with letters
					// counted from 'A'.
					if((data[j] >= 'A') && (data[j] <= 'Z')) {
						t = (byte)(data[j]-'A');
                       }                          
					else if(data[j] == 32) t = 26;
					else if(data[j] == 9) t = 27;
					else if(data[j] == 10) t = 28;
					else if(data[j] == 13) t = 29;
					else if(data[j] == 45) t = 30;
					else if(data[j] == 61) t = 31;
					if(cnt % 8 == 0) {		                    	
						zipdata[pos] = (byte)(t << 3);
						add_pos=0;
						pos++;
                    }                     
					else if(cnt % 8 == 1) {	                    	
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 2) {
						zipdata[pos-1] |= (byte)(t << 1);
						add_pos=0;
                    }                      
					else if(cnt % 8 == 3) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 4) {
						zipdata[pos-1] |= (byte)(t >> 1);
						zipdata[pos] = (byte)(t << 7);		                    	
						add_pos=0;
						pos++;
                    }                      
					else if(cnt % 8 == 5) {
						zipdata[pos-1] |= (byte)(t << 2);
						add_pos=0;
                    }                      
					else if(cnt % 8 == 6) {
						zipdata[pos-1] |= (byte)(t >> 3);
						zipdata[pos] = (byte)(t << 5);
						add_pos=0;
						pos++;
                    }                      
					else { // == 7
						zipdata[pos-1] |= t;
						add_pos=0;
                    }
					cnt++;                        
                }                    
				if(add_pos == 1) {
					pos++;
				}	                
			}
			else if(check[start] == '7') { // Control Front Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x70+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// The byte value itself is the 6-bit code. It is packed four codes to three
					// bytes as in the alphanumeric branch, except that cnt is tested before it is
					// raised.
					byte t = (byte)data[j];
					if(cnt % 4 == 0) {		                    	
						zipdata[pos] = (byte)(t << 2);
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 1) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 2) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
                        }                         
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
                        }                         
					cnt++;
					}                    
				if(add_pos == 1) {
					pos++;
					}	                
				}
			else if(check[start] == '8') { // Control Tail Pattern
				int  add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x80+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// Subtracting 64 maps 64..127 onto the 6-bit range; unZipData adds the 64
					// back.
					byte t = (byte)(data[j]-64);
					if(cnt % 4 == 0) {		                    	
						zipdata[pos] = (byte)(t << 2);
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 1) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 2) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
                        }                         
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
                        }                         
					cnt++;
					}                     
				if(add_pos == 1) {
					pos++;
					}	                
				}
			else if(check[start] == '9') { // Binary Front Pattern 
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0x90+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// Removes an offset of 128 before 6-bit packing; unZipData adds the 128 back.
					byte t = (byte)(data[j]-128);
					if(cnt % 4 == 0) {		                    	
						zipdata[pos] = (byte)(t << 2);
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 1) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
                        }                         
					else if(cnt % 4 == 2) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
                        }                         
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
                        }                         
					cnt++;
					}                    
				if(add_pos == 1) {
					pos++;
					}	                
				} 
			else if(check[start] == 'A') { // Binary Tail Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0xA0+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// Removes an offset of 192 before 6-bit packing; unZipData adds the 192 back.
					byte t = (byte)(data[j]-192);
					if(cnt % 4 == 0) {		                    	
						zipdata[pos] = (byte)(t << 2);
						add_pos=0;
						pos++;
			            }                     
					else if(cnt % 4 == 1) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
			            }                     
					else if(cnt % 4 == 2) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
			            }                     
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
			            }                     
					cnt++;
					}                     
				if(add_pos == 1) {
					pos++;
					}	                
				}
			else if(check[start] == '6') { // Control ASCII Code Pattern
				int add_pos = 0;
				cnt = 0; 
				zipdata[pos] = (byte) (0x60+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// Values 0..127 are packed as 7-bit codes, eight codes to seven bytes, high
					// bits first.
					byte t = (byte)data[j];			
					if(cnt % 8 == 0) {
						// Shifting left by one leaves bit 0 free for the top bit of the next code,
						// which case 1 adds with t >> 6.
						zipdata[pos] = (byte)(t << 1);
						add_pos=0;
						pos++;
                    }                     
					else if(cnt % 8 == 1) {
						zipdata[pos-1] |= (byte)(t >> 6);
						zipdata[pos] = (byte)(t << 2);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 2) {
						zipdata[pos-1] |= (byte)(t >> 5);
						zipdata[pos] = (byte)(t << 3);		                    	
						add_pos=0;
						pos++;
						}                        
					else if(cnt % 8 == 3) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 4) {
						zipdata[pos-1] |= (byte)(t >> 3);
						zipdata[pos] = (byte)(t << 5);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 5) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 6) {
						zipdata[pos-1] |= (byte)(t >> 1);
						zipdata[pos] = (byte)(t << 7);		                    	
						add_pos=0;
						pos++;
						}                    
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
						}
					cnt++;                        
					}                    
				if(add_pos == 1) {
					pos++;
					}	                
				}
			else if(check[start] == 'B') { // Binary Pattern
				int add_pos = 0;
				cnt = 0;
				zipdata[pos] = (byte) (0xB0+(end-start));		        
				pos++;
				for(j=start; j <= end; j++) {
					// For a byte holding 0x80..0xFF the int subtraction gives -256..-129, and the
					// cast keeps the low eight bits, so t is 0..127. For example, 0x80 becomes 0
					// and 0xFF becomes 127.
					byte t = (byte)(data[j]-128);
					if(cnt % 8 == 0) {
						zipdata[pos] = (byte)(t << 1);
						add_pos=0;
						pos++;
                    }                     
					else if(cnt % 8 == 1) {
						zipdata[pos-1] |= (byte)(t >> 6);
						zipdata[pos] = (byte)(t << 2);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 2) {
						zipdata[pos-1] |= (byte)(t >> 5);
						zipdata[pos] = (byte)(t << 3);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 3) {
						zipdata[pos-1] |= (byte)(t >> 4);
						zipdata[pos] = (byte)(t << 4);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 4) {
						zipdata[pos-1] |= (byte)(t >> 3);
						zipdata[pos] = (byte)(t << 5);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 5) {
						zipdata[pos-1] |= (byte)(t >> 2);
						zipdata[pos] = (byte)(t << 6);		                    	
						add_pos=0;
						pos++;
						}                         
					else if(cnt % 8 == 6) {
						zipdata[pos-1] |= (byte)(t >> 1);
						zipdata[pos] = (byte)(t << 7);		                    	
						add_pos=0;
						pos++;
						}                     
					else {
						zipdata[pos-1] |= t;
						add_pos=0;
						}
					cnt++;                        
					}                     
				if(add_pos == 1) {
					pos++;
					}	                
				}
			else { // NO Pattern				
				// Segments still marked '0' are copied as raw bytes after a 0xF0+(length-1)
				// header, so a lone unclaimed byte costs two output bytes.
				zipdata[pos] = (byte) (0xF0+(end-start));
				pos++;
				for(j=start; j <= end; j++) {			            	
					zipdata[pos] = data[j];			      
					pos++;
					}		            	
				}
			}
		// Trims the worst-case buffer down to the bytes actually written.
		byte[] zip_outdata = new byte[pos];	        
		for(i=0; i<=pos-1; i++) {
			zip_outdata[i] = zipdata[i];
		}		
		return zip_outdata;		
	}

	/**
	 * data Decompress
	 * @param zipdata1
	 * @return
	 */
	public byte[] unZipData(byte[] zipdata1) {

		// The output buffer starts at 8192 bytes and grows on demand below.
		byte[] unzipdata = new byte[8192];
		int pos = 0;
		int rept = 0;		
        int i = 0;
		int j = 0;
		int x = 0;
		int x2 = 0;
		int isize=zipdata1.length;
		
		// Walks the headers. At the top of each iteration i points at a header byte, and each
		// branch leaves i on the last byte of its own payload, so the loop's i++ lands on the next
		// header.
		for(i=0; i < isize; i++) {
			// A segment never expands to more than 16 bytes (low nibble 15 means 16), so doubling
			// whenever fewer than 16 free slots remain keeps every write inside the buffer.
			if(pos + 16 > unzipdata.length) {
				unzipdata = Arrays.copyOf(unzipdata, unzipdata.length * 2);
			}
			byte tp = 0;
			// The header is sign-extended before the mask and then cast back to byte, so high
			// nibbles 8..F compare as negative values: 0x80 is -128, 0xB0 is -80 and 0xF0 is -16.
			tp = (byte)((byte)zipdata1[i] & 0xF0);
			// rept is the segment length minus one, in the range 0..15.
			rept = (int)((byte)zipdata1[i] & 0x0F);
			byte[] tmp = new byte[9608];
			byte[] cdata = new byte[100];
			// Writes rept+1 spaces and reads no payload, so i stays on the header.
			if(tp == 16) { // Blank Pattern
				for(j=0; j <= rept; j++) {
					unzipdata[pos] = 0x20;
					pos++;
				}
			}
			else if(tp == 32) { // Numeric Pattern
                int cnt = 0;
                int idx = 0;
                int idx2 = 0;
				// Moves i to the first payload byte.
				i++;
				// Expands rept+1 bytes into tmp, one bit per entry, most significant bit first.
				// That is at least as many bytes as any payload needs, since no code is longer
				// than 8 bits. Reads past the end of zipdata1 throw and are caught, which leaves
				// those tmp entries at 0.
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							// Shifting by x and masking 0x80 isolates bit 7-x. The byte cast turns
							// it into -128 or 0, the arithmetic >>7 gives -1 or 0, and the later
							// &1 turns that into 1 or 0.
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
					}
				}
				while (cnt<rept+1);
				idx = 0;
				// Rebuilds rept+1 codes of 4 bits each from tmp. i is raised each time idx starts
				// a new byte (0, 8, 16, ...), so by the end i has moved once per payload byte
				// used.
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 4; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;					
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
                    }							
					unzipdata[pos] = (byte)(cdata[idx2]);
					// Undoes zip's numeric table: 0..9 become digits and 10..15 become space, '-',
					// '=', '#', LF and CR.
					if((unzipdata[pos] >= 0) && (unzipdata[pos] <= 9)) {						
						unzipdata[pos] += '0';	                 
						}
					else {
						if(unzipdata[pos] == 10) unzipdata[pos] = ' ';
						if(unzipdata[pos] == 11) unzipdata[pos] = '-';
						if(unzipdata[pos] == 12) unzipdata[pos] = '=';
						if(unzipdata[pos] == 13) unzipdata[pos] = '#';
						if(unzipdata[pos] == 14) unzipdata[pos] = 10;
						if(unzipdata[pos] == 15) unzipdata[pos] = 13;
						}
					idx2++;	                
					pos++;
	                }
				// Steps back one so the outer i++ lands on the next header. Example: with 0x21
				// 0x12 at offsets 0 and 1, i goes 1, then 2, back to 1, and the loop moves it to
				// 2.
				i--;		            
				}
			else if(tp == 48) { // AlphaNumeric Case Pattern
                int cnt = 0;
                int idx = 0;
                int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
						}
				}
				while (cnt<rept+1);
				idx = 0;
				// Uses the same bit walk with 6-bit codes, mapped back to capitals, lower-case
				// letters, digits, space and '-'.
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 6; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;			            		
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
					}
					unzipdata[pos] = (byte)(cdata[idx2]);
					if((unzipdata[pos] >= 0) && (unzipdata[pos] < 26)) { 	                		
						unzipdata[pos] += 'A';
					}
					else if((unzipdata[pos] >= 26) && (unzipdata[pos] < 52)) {
						unzipdata[pos] = (byte)(unzipdata[pos]+'a'-26);
					}
					else if((unzipdata[pos] >= 52) && (unzipdata[pos] < 62)) {
						unzipdata[pos] = (byte)(unzipdata[pos]+'0'-52);
					}
					else if(unzipdata[pos] == 62) unzipdata[pos] = ' ';
					else if(unzipdata[pos] == 63) unzipdata[pos] = '-';
					idx2++;	                
					pos++;
				}
				i--;		            
			}
			else if(tp == 64) { // Lower Case Pattern
				int cnt = 0;
				int idx = 0;
				int idx2 = 0;
				i++;
				do {
					cnt++;
					try {
						for(x=0; x < 8; x++) {
							try {				        			
								tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
							}
							catch(Exception ex1) {}
							idx++;
							}
                    }
					catch(Exception ex2) {}							
				}
				while (cnt<rept+1);			        	
				idx = 0;
				// Uses the same bit walk with 5-bit codes; 0..25 become 'a'..'z' and 26..31 become
				// space, tab, LF, CR, '-' and '='.
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 5; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;			            		
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
					}
					unzipdata[pos] = (byte)(cdata[idx2]);
					if((unzipdata[pos] >= 0) && (unzipdata[pos] <= 25)) {						
						unzipdata[pos] += 'a';	                	  
                    }                             
					else if(unzipdata[pos] == 26) unzipdata[pos] = ' ';
					else if(unzipdata[pos] == 27) unzipdata[pos] = 9;
					else if(unzipdata[pos] == 28) unzipdata[pos] = 10;
					else if(unzipdata[pos] == 29) unzipdata[pos] = 13;
					else if(unzipdata[pos] == 30) unzipdata[pos] = '-';
					else if(unzipdata[pos] == 31) unzipdata[pos] = '=';
					idx2++;	                
					pos++;
                }
				i--;		            
			}
			else if(tp == 80) { // Upper Case Pattern
                int cnt = 0;
                int idx = 0;
                int idx2 = 0;
				i++;
				do {	           			
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
					}
				}
				while (cnt<rept+1);
				idx = 0;
				// Uses the same 5-bit walk, with letters counted from 'A'.
				for( x=0; x <= rept; x++ ) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 5; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;			            		
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
					}
					unzipdata[pos] = (byte)(cdata[idx2]);
					if((unzipdata[pos] >= 0) && (unzipdata[pos] <= 25)) {						
						unzipdata[pos] += 'A';	                	  
					}                         
					else if(unzipdata[pos] == 26) unzipdata[pos] = ' ';
					else if(unzipdata[pos] == 27) unzipdata[pos] = 9;
					else if(unzipdata[pos] == 28) unzipdata[pos] = 10;
					else if(unzipdata[pos] == 29) unzipdata[pos] = 13;
                   else if(unzipdata[pos] == 30) unzipdata[pos] = '-';
					else if(unzipdata[pos] == 31) unzipdata[pos] = '=';
					idx2++;	                
					pos++;
						}
				i--;		            
						}
			else if(tp == 96) { // Control ASCII Code Pattern
				int cnt = 0;
				int idx = 0;
				int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
                    }
				}
				while (cnt<rept+1);
				idx = 0;
				// Reads 7-bit codes and stores each one unchanged as a byte 0..127.
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 7; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
                    }						
					unzipdata[pos] = (byte)(cdata[idx2]);
					idx2++;	                
					pos++;
	                }
				i--;		            
				}
			else if(tp == 112) { // Control Front Pattern
				int cnt = 0;
				int idx = 0;
				int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
                    }
				}
				while (cnt<rept+1);
				idx = 0;
				// Reads 6-bit codes and stores each one unchanged as a byte 0..63.
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 6; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
                    }						
					unzipdata[pos] = (byte)(cdata[idx2]);
					idx2++;	                
					pos++;
	                }
				i--;		            
			}
			else if(tp == -128) { // Control Tail Pattern
				int cnt = 0;
				int idx = 0;
				int idx2 = 0;
				i++;
				do {
                    cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
	                    }
					}
				while (cnt<rept+1);
				idx = 0;
				for( x=0; x <= rept; x++ ) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 6; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
							i++;
						}
	                        idx++;
                        }				
					// Adds back the 64 that zip subtracted.
					unzipdata[pos] = (byte)(cdata[idx2]+64);
					idx2++;	                
					pos++;
                }
				i--;		            
            }
			else if(tp == -112) { // Binary Front Pattern
                int cnt = 0;
				int idx = 0;
                int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
						}
				}
				while (cnt<rept+1);
				idx = 0;
				for( x=0; x <= rept; x++ ) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 6; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
							i++;
						}
						idx++;
                    }
					// Adds back the 128 that zip subtracted; the byte cast keeps the low eight
					// bits, so the original byte value is restored.
					unzipdata[pos] = (byte)(cdata[idx2]+128);
					idx2++;	                
					pos++;
                }
				i--;		            
            }
			else if(tp == -96) { // Binary Tail Pattern
                int cnt = 0;
                int idx = 0;
				int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;
						}
				}
				while (cnt<rept+1);
				idx = 0;
				for(x=0; x <= rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 6; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;						
						if( (idx%8) == 0 ) {
	                        	i++;
	                    }
						idx++;
		                }
							
					// Adds back the 192 that zip subtracted; for example, code 63 gives 255, which
					// becomes byte 0xFF.
					unzipdata[pos] = (byte)(cdata[idx2]+192);
					idx2++;	                
					pos++;
		            }
				i--;		            
				}
			else if(tp == -80) { // Binary Pattern
				int cnt = 0;
				int idx = 0;
				int idx2 = 0;
				i++;
				do {
					cnt++;
					for(x=0; x < 8; x++) {
						try {				        			
							tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
						}
						catch(Exception ex1) {}
						idx++;                    		
			            }
				}
				while (cnt<rept+1);
				idx = 0;
				for( x=0; x <= rept; x++ ) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 7; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
	                    	i++;
	                }
						idx++;
                    }						
					// Code plus 128 is 128..255 as an int, and the byte cast yields 0x80..0xFF,
					// undoing zip's subtraction: code 0 gives 0x80 and code 127 gives 0xFF.
					unzipdata[pos] = (byte)(cdata[idx2]+128);
					idx2++;	                
					pos++;
		            }
				i--;
			}			                
			else { // NO Pattern
                int cnt = 0;
                int idx = 0;
                int idx2 = 0;
				i++;
				do {
					cnt++;
					try {
						for( x = 0; x < 8; x++ ) {
							try {			        			
								tmp[idx] = (byte)((byte)(zipdata1[i+cnt-1]<<x&0x80)>>7);
                            }
							catch(Exception ex1) {}
							idx++;
                        }
                    }
					catch(Exception ex2) {}
				}
				while (cnt<rept+1);
				idx = 0;
				// Uses 8-bit codes to rebuild rept+1 bytes unchanged, matching zip's raw copy. Any
				// high nibble that matches no branch above, such as 0xF, lands here.
				for(x=0; x<=rept; x++) {
					cdata[idx2] = 0;
					for( x2 = 0; x2 < 8; x2++ ) {
						cdata[idx2] <<= 1;
						cdata[idx2] |= tmp[idx] & 1;
						if( (idx%8) == 0 ) {
	                    	i++;
	                    }
	                    idx++;
                    }
					unzipdata[pos] = (byte)(cdata[idx2]);					
					idx2++;	                
					pos++;
                    }
				i--;
                }
			}
		// Trims to the pos bytes actually produced.
		byte[] unzip_outdata = new byte[pos];	        
		for(i=0; i<pos; i++) {
			unzip_outdata[i] = unzipdata[i];
            }			
		return unzip_outdata;	       
		}		

	/**
	 * data Compress
	 * @param zipdata
	 * @return
	 */
	public byte [] zipData (byte[] zipdata) {
		
		// Keeps a reference to the caller's array rather than a copy. init must run after size is
		// set so that check matches the new length.
		data = zipdata;
		size = data.length;
		init();
		
		/* 패턴 함수 호출 */
       byte[] zip_outdata = null;
       // The order of the passes sets their priority, because each pass claims only positions
       // still '0'. Example: in 'hello world' the blank pass leaves the lone space, so the
       // lower-case pass claims all 11 bytes, and zip emits header 0x4A and 7 payload bytes.
       SetBlankPattern();           			// 32(blank)의 값을 가지는것은 check값 1로 셋..		
       SetNumericPattern();         		// 스페이스,하이픈,등호,샾,라인피드(LF),CR,0-9 의 값을 가지는것은 check 값 2로 셋..		
       SetLowerCasePattern();       		// a-z,스페이스,등호,탭,라인피드(LF),CR,하이픈 의 값을 가지는것은 check 값 4로 셋..		
		SetUpperCasePattern();       		// A-Z,스페이스,등호,탭,라인피드(LF),CR,하이픈 의 값을 가지는것은 check 값 5로 셋..		
       SetAlphaNumericCasePattern();		// A-Z,a-z,0-9,스페이스,하이픈 의 값을 가지는것은 check 값 3으로 셋..		
       SetControlFrontPattern();    		// 0-63의 값을 가지는것은 check 값 7로 셋..		
       SetControlTailPattern();     		// 64-127의 값을 가지는것은 check 값 8로 셋..		
       SetControlASCIIPattern();    		// 0-127의 값을 가지는것은 check 값 6으로 셋..		
       SetBinaryPattern();          		// 128-255의 값을 가지는것은 check 값 B로 셋..				
       // zip reads the data and check fields that the passes above have filled.
       zip_outdata = zip();
       return zip_outdata;	
	}

	/**
	 * main Method
	 * @param args
	 */
    public static void main( String[] args ) {
    	// A 124-byte demo text that ends in twenty digits. The numeric pass claims those digits,
    	// and zip splits them into 16 and 4 positions with headers 0x2F and 0x23 and payloads of 8
    	// and 2 bytes.
    	byte[] data = ("INISAFENet EXCHANGE KEY SAMPLE" + "INISAFENet EXCHANGE KEY SAMPLE" + "INISAFENet EXCHANGE KEY SAMPLE" + "INISAFENet ELE12345678901234567890").getBytes();
    	ZipUtil cp = new ZipUtil();

        System.out.println("data [" + new String(data) + "]");
        System.out.println(">>>>>>  data   <<<<<<");
        System.out.println("cp.data.length : [" + data.length       + "]");
        for( int i = 0; i <= data.length-1; i++ ) {
            System.out.println("cp.data[" + i + "] : [" + data[i] + "]");		
        }

        // zipData leaves cp.check filled, and the next loop prints it.
        byte[] zipData = cp.zipData( data );
        System.out.println(">>>>>>  check   <<<<<<");
        // Prints check as byte values, so '0' shows as 48 and '2' as 50; the last entry is the
        // numeric 0 slot.
        System.out.println("cp.check.length : [" + cp.check.length       + "]");
        for( int i = 0; i <= cp.check.length-1; i++ ) {
        	System.out.println("cp.check[" + i + "] : [" + cp.check[i] + "]"); 
        }
        System.out.println(">>>>>>  zipData   <<<<<<");
        System.out.println("zipData.length : [" + zipData.length + "]");
        for( int i = 0; i <= zipData.length-1; i++ ) {            
            // Passes each compressed byte through Hex.dumpHex for display.
            System.out.println("zipData dumpHex[" + i + "] : [" + Hex.dumpHex(zipData[i]) + "]");
        }

        // Decompresses the output, and prints the input and the rebuilt text side by side at the
        // end for comparison.
        byte[] unZipData = cp.unZipData(zipData);    	
        System.out.println(">>>>>>  unZipData   <<<<<<");
        System.out.println("unZipData.length : [" + unZipData.length + "]");
        for( int i = 0; i <= unZipData.length-1; i++ ) {
        }

        System.out.println("data      [" + new String(data)       + "]");
        System.out.println("unZipData [" + new String(unZipData)  + "]");

    }

}
