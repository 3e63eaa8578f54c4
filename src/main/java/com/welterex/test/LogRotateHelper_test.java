/*
 * Prints how one space-padded listing line splits into fields.
 */
package com.welterex.test;

public class LogRotateHelper_test {

    public static void main(String[] args){
        test_string_split();
    }

    public static void test_string_split(){
        String str = "279015 -rwxr-xr-x. 1 root root      911 1413353331 remoteTail.sh";
        // " +" treats each run of spaces as one separator, giving 8 fields.
        String[] str_arr = str.split(" +");

        System.out.println("length of array : "+str_arr.length);
        for(String s : str_arr){
            System.out.println(s);
        }

    }
}
