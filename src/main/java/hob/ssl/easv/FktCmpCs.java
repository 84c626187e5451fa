/*
 * Compares two encoded certificates held in byte buffers: both are parsed first, then each section
 * chosen by a bit of flg is checked in fixed order (1, 2, 4, 8, 0x10, 0x20). The first mismatch
 * returns 0, and a failed helper call or absent data returns a negative code. Either way the
 * method stops there, so later sections are not checked. errinf, when given, gets one detail code:
 * the helper's own return code or a value from -90 to -98 on error, -100 to -107 on mismatch, or 0
 * on a match. With flg 0, any two certificates that parse return 1.
 */
package hob.ssl.easv;

import hob.ssl.d1;
import hob.ssl.d2;
import hob.ssl.d3;
import hob.ssl.h1;
import hob.ssl.i1;
import hob.ssl.i2;
import hob.ssl.r3;
import hob.ssl.r6;
import hob.ssl.x1;

/**
 * Function defines for issuer and/or subject certificate checking.
 */
public final class FktCmpCs
{
/**
 *<SUMMARY>
 *  Compare two binary certificates.
 *</SUMMARY>
 *
 *<PARAMETERS>
 *  <PAR1> The first certificate byte buffer </PAR1>
 *  <PAR2> Start offset of first certificate in above buffer </PAR2>
 *  <PAR3> Length of first certificate </PAR3>
 *  <PAR4> The second certificate byte buffer </PAR4>
 *  <PAR5> Start offset of second certificate in above buffer </PAR5>
 *  <PAR6> Length of second certificate </PAR6>
 *  <PAR7> Control flags, e.g. certificate parts for comparison </PAR7>
 *  <PAR8> Optional, if not null returns more error information </PAR8>
 *</PARAMETERS>
 *
 *<RETURN> 1 if equal, 0 if not equal or negative error code </RETURN>
 */
static public int FktCmpBinCerts(
    byte[] Bu1, int ofs1, int len1,
    byte[] Bu2, int ofs2, int len2,
        int flg, int[] errinf)
{
// rc is left at 0 by every mismatch branch, so a mismatch returns 0 while errinf carries the
// reason.
int rc = 0;
// One-element arrays serve as out-parameters for the helper calls.
int[] rc2 = new int[1];
x1[] acc1 = new x1[1];
x1[] acc2 = new x1[1];

  // parse both certificates
  int rc_h1 = h1.H1p1(Bu1,ofs1,len1,0,7,null,0,acc1);
  // A failure on the first certificate returns -3 and on the second -4, so the caller can tell
  // which buffer failed.
  if(rc_h1 != 0) { rc = -3; if(errinf != null) errinf[0]=rc_h1; return(rc); }
  rc_h1 = h1.H1p1(Bu2,ofs2,len2,0,7,null,0,acc2);
  if(rc_h1 != 0) { rc = -4; if(errinf != null) errinf[0]=rc_h1; return(rc); }

  if( (flg & 1) != 0) // issuer
  {
    // Preset to -1 so that, if the call leaves it unchanged, the result still counts as a mismatch
    // rather than a match.
    rc2[0] = -1;
    rc_h1 = h1.H1h1(acc1[0].IRD,acc2[0].IRD,rc2);
    if(rc_h1 != 0)
         { rc = -6; if(errinf != null) errinf[0]=rc_h1; return(rc); }
    // Any nonzero value is treated as not equal, giving 0 with errinf -100.
    if(rc2[0] != 0)
         {
           if(errinf != null) errinf[0]=-100; return(rc);
         }
  }

  if((flg & 2) != 0) // subject
       {
         rc2[0] = -1;
         rc_h1 = h1.H1h1(acc1[0].SRD,acc2[0].SRD,rc2);
         if(rc_h1 != 0)
              { rc = -7; if(errinf != null) errinf[0]=rc_h1; return(rc); }
         if(rc2[0] != 0)
              {
                if(errinf != null) errinf[0]=-101; return(rc);
              }
       }

  if( (flg & 4) != 0) // subject public key type and size
  {
    // Differing Pty values end the check with 0 and errinf -102, so the key sizes below are only
    // compared between keys of the same Pty.
    if(acc1[0].Pty != acc2[0].Pty)
         {
           if(errinf != null) errinf[0]=-102;
           return(rc);
         }

    int keysize1 = -1;

          // Pty 0, 1 and 2 each take their own helper pair to produce a size, and each failure has
          // its own return code (-10, -12, -11). Any other Pty returns -13.
          switch(acc1[0].Pty)
          {
            case 0: r3[] rsa = new r3[1];
                    rc_h1 = h1.H1M(
                                  acc1[0].SPar,rsa);
                    if(rc_h1 != 0)
                         {
                           rc = -10;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize1 = r6.R6D(rsa[0]);
                    rsa=null;
                    break;
            case 1: d2[] dsa = new d2[1];
                    rc_h1 = h1.H1O(
                                  acc1[0].SPar,dsa);
                    if(rc_h1 != 0)
                         {
                           rc = -12;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize1 = d3.D1H(dsa[0]);
                    dsa=null;
                    break;
            case 2: d1[] ecdsa = new d1[1];
                    rc_h1 = h1.H1N(
                                  acc1[0].SPar,ecdsa);
                    if(rc_h1 != 0)
                         {
                           rc = -11;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize1 = d3.D1C(ecdsa[0]);
                    ecdsa=null;
                    break;
            default:
                    rc = -13;
                    if(errinf != null) errinf[0]=-90;
                    return(rc);
          }

    // Derived the same way for the second certificate, with return codes -15, -17 and -16.
    int keysize2 = -1;

          switch(acc2[0].Pty)
          {
            case 0: r3[] rsa = new r3[1];
                    rc_h1 = h1.H1M(
                                  acc2[0].SPar,rsa);
                    if(rc_h1 != 0)
                         {
                           rc = -15;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize2 = r6.R6D(rsa[0]);
                    rsa=null;
                    break;
            case 1: d2[] dsa = new d2[1];
                    rc_h1 = h1.H1O(
                                  acc2[0].SPar,dsa);
                    if(rc_h1 != 0)
                         {
                           rc = -17;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize2 = d3.D1H(dsa[0]);
                    dsa=null;
                    break;
            case 2: d1[] ecdsa = new d1[1];
                    rc_h1 = h1.H1N(
                                  acc2[0].SPar,ecdsa);
                    if(rc_h1 != 0)
                         {
                           rc = -16;
                           if(errinf != null) errinf[0]=rc_h1;
                           return(rc);
                         }
                    else keysize2 = d3.D1C(ecdsa[0]);
                    ecdsa=null;
                    break;
            default:
                    rc = -18;
                    if(errinf != null) errinf[0]=-91;
                    return(rc);
          }

    // For example, two keys of Pty 0 whose sizes come out as 2048 and 4096 return 0 with errinf
    // -103.
    if(keysize1 != keysize2)
         {
           if(errinf != null) errinf[0]=-103; return(rc);
         }
  }

  if( (flg & 8) != 0) // subject public key parameters
       {
         i2 as1 = acc1[0].SPar;
         i2 as2 = acc2[0].SPar;
         // When both are null, the second assignment overwrites the first, so rc is -21.
         if(as1 == null || as2 == null)
         {
           if(as1 == null) rc = -20;
           if(as2 == null) rc = -21;
           if(errinf != null) errinf[0]=-92;
           return(rc);
         }
         // The element counts must be equal before the comparison below, which is given as1.c as
         // the count for both sides.
         if(as1.c != as2.c)
         {
           rc = -22;
           if(errinf != null) errinf[0]=-93;
           return(rc);
         }
         if(h1.H1T(as1,0,as2,0,as1.c) !=0)
         {
           if(errinf != null) errinf[0]=-104; return(rc);
         }
       }

  if( (flg & 0x10) != 0) // first subject public key element
  {
    i2 as1 = acc1[0].SPar;
    i2 as2 = acc2[0].SPar;
    if(as1 == null || as2 == null)
    {
      if(as1 == null) rc = -25;
      if(as2 == null) rc = -26;
      if(errinf != null) errinf[0]=-93;
      return(rc);
    }
    // Only element 0 of each p array is compared, by its b, o and l fields. Any further elements
    // do not affect the result.
    i1[] mo1 = as1.p;
    i1[] mo2 = as2.p;
    // For example, a null p on the first side only returns -27. A null p on both sides returns
    // -28.
    if(mo1 == null || mo2 == null)
    {
      if(mo1 == null) rc = -27;
      if(mo2 == null) rc = -28;
      if(errinf != null) errinf[0]=-94;
      return(rc);
    }
    if(h1.H1g1(mo1[0].b,mo1[0].o,mo1[0].l,
               mo2[0].b,mo2[0].o,mo2[0].l) != 0)
    {
      if(errinf != null) errinf[0]=-105; return(rc);
    }
  }

  if( (flg & 0x20) != 0) // validity period
  {
    // NBe is checked first and NAf second, and both must match. Null codes are -30/-31 for NBe and
    // -35/-36 for NAf. A count mismatch gives -32 or -37.
    i2 as1 = acc1[0].NBe;
    i2 as2 = acc2[0].NBe;
    if(as1 == null || as2 == null)
    {
      if(as1 == null) rc = -30;
      if(as2 == null) rc = -31;
      if(errinf != null) errinf[0]=-95;
      return(rc);
    }
    if(as1.c != as2.c)
    {
      rc = -32;
      if(errinf != null) errinf[0]=-96;
      return(rc);
    }
    if(h1.H1T(as1,0,as2,0,as1.c) != 0)
         {
           if(errinf != null) errinf[0]=-106; return(rc);
         }
    as1 = acc1[0].NAf;
    as2 = acc2[0].NAf;
    if(as1 == null || as2 == null)
    {
      if(as1 == null) rc = -35;
      if(as2 == null) rc = -36;
      if(errinf != null) errinf[0]=-97;
      return(rc);
    }
    if(as1.c != as2.c)
    {
      rc = -37;
      if(errinf != null) errinf[0]=-98;
      return(rc);
    }
    if(h1.H1T(as1,0,as2,0,as1.c) != 0)
         {
           if(errinf != null) errinf[0]=-107; return(rc);
         }
  }

  // This line is reached only after every selected check has passed, so errinf is cleared to 0
  // alongside the return value 1.
  rc = 1; if(errinf != null) errinf[0]=0;

return(rc);
}
}
