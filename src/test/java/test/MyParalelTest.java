/*
 * Runnable that runs one DDL test's parallel insert method on a thread and prints any exception
 * instead of propagating it.
 */
package test;

class MyParalelTest implements Runnable {

        private DDL d=null;
        public MyParalelTest(DDL ddl){
            d=ddl;
        }
        public void run() {
            try {
                d.testInsertElementaryParralelXml();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
