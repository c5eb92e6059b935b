/*
 * Splits a string into tokens around a delimiter, using a cursor that nextToken advances past each
 * delimiter it consumes, while hasMoreTokens only peeks from that cursor. The nextToken and
 * hasMoreTokens variants share the one cursor, so calls can mix delimiters. hasTokenth and
 * countToken always scan from the start of the string and ignore the cursor.
 */
package com.lordara.inisafenet.util;

/**
 * 문자열을 구분자(delimitor)로 잘라주는 Utility Class
 */
public class SimpleStringTokenizer {
    private String delim = null;
    private int delimLen = 0;
    private String data = null;
    private int dataLen = 0;
 /**
  * Cursor into data; it moves forward on each nextToken call and equals dataLen once the last
  * token has been returned.
  */
 private int index = 0;
 private boolean end = false;
    /**
     * 생성자
     */
    public SimpleStringTokenizer(String data, String delim) {
        // Both arguments must be non-null, because their lengths are read at once.
        this.data = data;
        this.dataLen = data.length();
        this.delim = delim;
        this.delimLen = delim.length();
    }

    /**
     * 현재의 delimitor를 기준으로 Token을 반환하며 Index의 위치를
     * Move한다.
     */
    public String nextToken() {
        // Example with data "a$$b" and delim "$": first call gives "a" with index 2, second finds
        // the delimiter at index and gives "" with index 3, third finds none and gives "b" with
        // index 4.
        int choose = this.data.indexOf(this.delim, this.index);
        if (this.index == choose) {
            this.index += this.delimLen;
            return new String("");
        } else if (choose == -1) {
            String rslt = this.data.substring(this.index, this.dataLen);
            // Parking the cursor at the end is what makes hasMoreTokens report false afterwards.
            this.index = this.dataLen;
            return rslt;
        } else {
            String rslt = this.data.substring(this.index, choose);
            this.index = choose + this.delimLen;
            return rslt;
        }
    }

    /**
     * 요청한 delimitor를 기준으로 Token을 반환하며 Index의 위치를
     * Move한다.
     */
    public String nextToken(String delim) {
        // Uses the given delimiter only for this call, but moves the cursor shared with
        // nextToken().
        int delimLen = delim.length();
        int choose = this.data.indexOf(delim, this.index);
        if (this.index == choose) {
            this.index += delimLen;
            return new String("");
        } else if (choose == -1) {
            String rslt = this.data.substring(this.index, this.dataLen);
            this.index = this.dataLen;
            return rslt;
        } else {
            String rslt = this.data.substring(this.index, choose);
            this.index = choose + delimLen;
            return rslt;
        }

    }

    /**
     * Delimitor를 기준으로 Token이 남아 있는지를 반환한다.
     * Index위치를 Move하지 않는다.
     */
    public boolean hasMoreTokens() {
        // A trailing delimiter yields no final empty token: for "a$", after "a" the index is 2, no
        // delimiter remains and 2 is not below dataLen, so this returns false.
        if (this.data.indexOf(this.delim, this.index) > -1) {
            return true;
        } else if (this.index < this.dataLen) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delimitor를 기준으로 Token이 남아 있는지를 반환한다.
     * Index위치를 Move하지 않는다.
     */
    public boolean hasMoreTokensX() {
        if (this.data.indexOf(this.delim, this.index) > -1) {
            return true;
        } else if (this.index < this.dataLen) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * hasMoreTokens와 동일
     */
    public boolean hasMoreElements() {
        return this.hasMoreTokens();
    }

    /**
     * Delimitor를 기준으로 nth째의 token을 반환한다.
     */
    public String hasTokenth(int count) throws Exception {
        // count is zero-based: for "a$b$c", count 0 gives "a" and count 2 skips two delimiters to
        // index 4 and gives "c", while count 3 throws because the third search fails.
        int index = 0;
        int choose = -1;
        for (int i = 0; i < count; i++) {
            choose = data.indexOf(this.delim, index);
            if (choose == -1) throw new Exception("count out of bound");
            index = choose + delimLen;
        }
        choose = this.data.indexOf(this.delim, index);
        if (choose == -1) {
            return this.data.substring(index, this.dataLen);
        } else if (choose == index) {
            return "";
        } else {
            return this.data.substring(index, choose);
        }
    }

    /**
     * 요청한 delimitor를 기준으로 nth째의 token을 반환한다.
     */
    public String hasTokenth(int count, String delim) throws Exception {
        int index = 0;
        int choose = -1;
        int delimLen = delim.length();
        for (int i = 0; i < count; i++) {
            choose = data.indexOf(delim, index);
            if (choose == -1) throw new Exception("count out of bound");
            index = choose + delimLen;
        }
        choose = this.data.indexOf(delim, index);
        if (choose == -1) {
            return this.data.substring(index, this.dataLen);
        } else if (choose == index) {
            return "";
        } else {
            return this.data.substring(index, choose);
        }
    }

    /**
     * 현재의 delimitor가 문자열에 몇 번 나타나는지 반환한다.
     */
    public int countToken() {
        // Counts delimiter occurrences, not tokens: "a$$b" gives 2 although nextToken yields three
        // tokens. Searches restart past each match, so matches never overlap.
        int index = 0;
        int choose = -1;
        int delimLen = this.delim.length();
        int count = 0;
        while (true) {
            choose = this.data.indexOf(this.delim, index);
            if (choose == -1) {
                break;
            } else {
                count++;
                index = choose + delimLen;
            }
        }
        return count;
    }

    public static void main(String[] args) throws Exception {
        String x = "0181927$서울$0039$demoAdmin$20040522201207$000036$$998$에러$10149474$5070928709212614031";

        int i = 0;

        SimpleStringTokenizer sstk = new SimpleStringTokenizer(x, "$");
        System.out.println("countTokens:[" + sstk.countToken() + "]");

        // Prints every field in order, including the empty one produced by "$$".
        while (sstk.hasMoreTokensX()) {
            System.out.println("["+i+"][" + sstk.nextToken() + "]");
            i++;
        }
    }
}
