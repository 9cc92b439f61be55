package com.company.office365.outlook.gate.model.item;

/**
 * The metadata of a profile photo.
 */
public class Photo extends BaseResponse {

    private static final long serialVersionUID = 1L;
}
