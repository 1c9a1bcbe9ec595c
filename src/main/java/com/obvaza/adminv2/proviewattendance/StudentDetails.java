/*
 * Carries one student's profile as Serializable strings, with a Gson key name on each field so it
 * maps to JSON. The constructor fills all eleven fields at once.
 */
package com.obvaza.adminv2.proviewattendance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StudentDetails implements Serializable {

    @SerializedName("KisBae")
    public String className;

    @SerializedName("OwVcy")
    public String branch;

    @SerializedName("IcVwXZ")
    public String mobile;


    @SerializedName("TyBsYs")
    public String address;

    @SerializedName("BdtVwx")
    public String name;

    @SerializedName("ObXcTS")
    public String year;

    @SerializedName("LocZoq")
    public String rollNo;

    @SerializedName("OpAcBk")
    public String section;

    @SerializedName("OcvAec")
    public String semester;



    @SerializedName("MxIsxR")
    public String email;

    @SerializedName("UdnsTa")
    public String photo;

    /**
     * The parameters come in the order rollNo, name, className, section, semester, branch, year,
     * mobile, email, address, photo, which differs from the field order. All of them are Strings,
     * so a swapped pair still compiles and shows up only in the values.
     */
    public StudentDetails(

           String rollNo,
           String name,
           String className,
           String section,
           String semester,
           String branch,
           String year,
           String mobile,
           String email,
           String address,
           String photo



    ) {
        System.out.println("kkkkk" +this.rollNo +this.name + this.className + this.section + this.semester + this.branch +  this.year + this.mobile + this.email + this.address + this.photo);
        this.rollNo=rollNo;
        this.name=name;
        this.className=className;
        this.section=section;
        this.semester=semester;
        this.branch=branch;
        this.year=year;
        this.mobile=mobile;
        this.email=email;
        this.address=address;
        this.photo=photo;
    }

}
