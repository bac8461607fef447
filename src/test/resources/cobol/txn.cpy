      * A TRANSACTION RECORD WITH EVERY STORAGE TYPE
       01  TXN-REC.
           05  TXN-ID          PIC X(6).
           05  QTY             PIC S9(3)V9.
           05  AMOUNT          PIC S9(7)V99 COMP-3.
           05  SMALL-BIN       PIC S9(4) COMP.
           05  MID-BIN         PIC S9(9) BINARY.
           05  BIG-BIN         PIC S9(18) COMP.
           05  RATE            COMP-1.
           05  FACTOR          USAGE IS COMP-2.
           05  FILLER          PIC X(2).
           05  CODE-AREA       PIC X(4).
           05  CODE-NUM REDEFINES CODE-AREA PIC 9(4).
           05  LINE-COUNT      PIC 9(2).
           05  LINES OCCURS 1 TO 3 TIMES DEPENDING ON LINE-COUNT.
               10  LINE-TEXT   PIC X(3).
