package com.apptimize;

/** A personalization targeted at an enrolment (results keep them by enrolment id). */
public class Personalization {
}
