000100* CUSTOMER RECORD                                                 CUST0001
000200 01  CUSTOMER-REC.                                                CUST0002
000300     EJECT                                                        CUST0003
000400     05  CUST-ID             PIC X(8).                            CUST0004
000500     05  CUST-NAME           PIC X(20) VALUE SPACES.              CUST0005
000600     05  CUST-STATUS         PIC X VALUE 'A'.                     CUST0006
000700         88  CUST-ACTIVE     VALUE 'A' 'B'.                       CUST0007
000800     05  BALANCE             PIC S9(7)V99 COMP-3.                 CUST0008
000900     05  TXN-COUNT           PIC S9(4) COMP.                      CUST0009
001000     05  AMOUNT-ED           PIC ZZ,ZZ9.99.                       CUST0010
001100     05  PRICE-ED            PIC $$$9.                            CUST0011
001200     05  CUST-ADDR           PIC X(10).                           CUST0012
001300     05  CUST-ADDR-R REDEFINES CUST-ADDR.                         CUST0013
001400         10  CITY            PIC X(6).                            CUST0014
001500         10  ZIP             PIC 9(4).                            CUST0015
001600     05  ITEM-COUNT          PIC 9(2).                            CUST0016
001700     05  ITEMS OCCURS 1 TO 5 TIMES                                CUST0017
001800                 DEPENDING ON ITEM-COUNT.                         CUST0018
001900         10  ITEM-CODE       PIC X(4).                            CUST0019
002000 77  REC-TOTAL               PIC 9(5) COMP-3.                     CUST0020
