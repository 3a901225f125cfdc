/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase.facade;

public class ac extends ClassNames {}
