package com.jalvelio.agentframework.core;

/** The edition the program was released as: desktop (DL) or server edition (SE). */
public enum ReleaseTarget {
	DL, SE
}
