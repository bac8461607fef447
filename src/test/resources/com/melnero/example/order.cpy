      * AN ORDER RECORD, AS THE HOST PROGRAM SENDS IT
       01  ORDER-REC.
           05  ORDER-ID        PIC X(6).
           05  CUSTOMER        PIC X(10).
           05  QUANTITY        PIC 9(4).
           05  PRICE           PIC S9(5)V99 COMP-3.
