/*
 * The four registration states of a SIP account, shown by StatusFragment's LED and text.
 */
package br.com.pelretra.videogate.service;

/**
 * The RegistrationState enum class represents the states of the SIP account
 * registration.
 */
public enum RegistrationState {
	RegistrationNone,
	RegistrationProgress,
	RegistrationOk,
	RegistrationFailed
}
