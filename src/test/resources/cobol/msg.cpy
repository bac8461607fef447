       01  MSG.
           05  T               PIC X(3).
           05  NAME            PIC X(10).
           05  AMT             PIC S9(5)V99 COMP-3.
           05  CNT             PIC 9(3).
