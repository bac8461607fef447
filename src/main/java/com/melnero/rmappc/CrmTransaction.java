package com.melnero.rmappc;

/**
 *      A transaction known to the remote CRM. Each transaction contains an (an integer) network XID
 *      and its hexadecimal form, and the state of the transaction in respect to the XA Resource
 *      it is present in.
 */
public class CrmTransaction
{
  int     id; // network XID of the transaction
  /**
   * Holds one of the T0 to T2 constants once set. The constructor leaves it at 0.
   */
  int     associationStatus; // current association status with this transaction (T0-T2)
  String  hexId;
  
  public static final int T0_NOTASSOCIATED = 1;
  public static final int T1_ASSOCIATED    = 2;
  public static final int T2_SUSPENDED     = 3;

    public CrmTransaction(int id)
    {
        setId(id);

        // Lower-case hex with no prefix, for example 255 gives "ff" and -1 gives "-1".
        setHexId(Integer.toString(id, 16));
    }

    /**
     * Get associationStatus.
     *
     * @return associationStatus as int.
     */
    public int getAssociationStatus()
    {
        return associationStatus;
    }

    /**
     * Set associationStatus.
     *
     * @param associationStatus the value to set.
     */
    public void setAssociationStatus(int associationStatus)
    {
        this.associationStatus = associationStatus;
    }

    /**
     * Get id.
     *
     * @return id as int.
     */
    public int getId()
    {
        return id;
    }

    /**
     * Set id.
     *
     * @param id the value to set.
     */
    public void setId(int id)
    {
        // Only id changes here. hexId keeps the value it was last given.
        this.id = id;
    }

    /**
     * Get hexId.
     *
     * @return hexId as String.
     */
    public String getHexId()
    {
        return hexId;
    }

    /**
     * Set hexId.
     *
     * @param hexId the value to set.
     */
    public void setHexId(String hexId)
    {
        this.hexId = hexId;
    }

}
